/*
 * Lists the names of the group's tracking accounts. onCreateView returns an empty ListView at once
 * and fills it when the search answer arrives. The search asks spcuentaseguimiento for the rows of
 * this account's group and account ids.
 */
package app.groupmap

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.model.SmartPanicResult
import common.ApiAuth
import http.HttpCallback
import http.HttpRequest
import network.RequestMode

/** The group's members by name, from the same search as the group map. */
class MemberListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val account = RenvaTroApplication.getAccountData()
        val server = RenvaTroApplication.getServerConfig()
        // The filter is a JSON array of property/value pairs. For example, group 7 and account 12
        // give [{"property":"GrupoId","value":7},{"property":"CuentaId","value":12}]. An id that
        // was never stored is 0.
        val filter = ("[{\"property\":\"GrupoId\",\"value\":" + account.getGrupoId() + "},"
            + "{\"property\":\"CuentaId\",\"value\":" + account.getCuentaId() + "}]")
        // The filter is URI-encoded because it holds quotes, braces and brackets. ApiAuth's query
        // is appended after it unchanged.
        val url = (server.getBaseUrl() + ":" + server.getPort() + "/rest/search/spcuentaseguimiento?filter="
            + Uri.encode(filter) + ApiAuth.buildAuthQuery(false))
        HttpRequest(url, object : HttpCallback {
            override fun onResponse(success: Boolean, response: String) {
                // The fragment may be detached when the answer comes, and then requireContext
                // would throw, so the answer is dropped. A failed request leaves the list empty.
                if (success && context != null) {
                    val names = Gson().fromJson(response, SmartPanicResult::class.java).rows.map { it.nombre }
                    list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, names)
                }
            }
        }, RequestMode.HYBRID).execute()
        return list
    }
}
