package network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The one HTTP client of the app, shared by requests and image downloads. */
object HttpClientProvider {
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun getClient(): OkHttpClient = sharedClient
}
