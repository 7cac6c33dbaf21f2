/*
 * Fetches the account group's units that match a property filter. execute builds the URL on the
 * calling thread, runs a blocking HTTP GET on the JobExecutor, parses the body into MovilesResult
 * with Gson, and posts the outcome through UiThread. Call setParams first, because the URL is
 * fixed when execute is called.
 */
package repository

import android.net.Uri
import com.google.gson.Gson
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import common.ApiAuth
import entity.MovilesResult
import executor.JobExecutor
import network.HttpClientProvider
import observer.DefaultObserver
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import thread.UiThread
import java.io.IOException

/**
 * Searches the group's units (table moviles) whose properties equal the params, on the executor;
 * the result reaches the observer on the UI thread.
 */
class MemberRepository(private val executor: JobExecutor, private val uiThread: UiThread) {
    /**
     * Extra filter conditions, property to value. When empty, only the group condition is sent.
     */
    private var params: Map<String, String> = emptyMap()

    fun setParams(params: Map<String, String>) {
        this.params = params
    }

    fun execute(observer: DefaultObserver<MovilesResult>) {
        val url = buildUrl()
        executor.execute {
            try {
                val body = HttpClientProvider.getClient().newCall(Request.Builder().url(url).build()).execute().use {
                    // A non-2xx status becomes an exception, so it reaches onError like network
                    // and parse failures.
                    if (!it.isSuccessful) throw IOException("HTTP " + it.code)
                    it.body!!.string()
                }
                val result = Gson().fromJson(body, MovilesResult::class.java)
                uiThread.post(Runnable {
                    observer.onNext(result)
                    observer.onComplete()
                })
            } catch (e: Exception) {
                // Any failure in the block, including a null body or bad JSON, is posted to
                // onError on the main thread instead of onNext.
                uiThread.post(Runnable { observer.onError(e) })
            }
        }
    }

    private fun buildUrl(): String {
        val filter = JSONArray().put(JSONObject().put("property", "GrupoId")
            .put("value", RenvaTroApplication.getAccountData().getGrupoId()))
        // Each param adds a condition after the group one, e.g. {Nombre=Rex} gives
        // [{property:GrupoId,value:<group>},{property:Nombre,value:Rex}]. A param named GrupoId
        // adds a second GrupoId condition rather than replacing the first.
        for ((property, value) in params) filter.put(JSONObject().put("property", property).put("value", value))
        val server = RenvaTroApplication.getServerConfig()
        return server.getBaseUrl() + ":" + server.getPort() + "/rest/search/moviles?filter=" +
            Uri.encode(filter.toString()) + ApiAuth.buildAuthQuery(false)
    }
}
