package common

import android.net.Uri
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication

/** The account's authentication parameters that every REST call carries. */
object ApiAuth {
    /** Starts with "?" when these are the URL's first parameters, else with "&". */
    @JvmStatic
    fun buildAuthQuery(first: Boolean): String {
        val account = RenvaTroApplication.getAccountData()
        return (if (first) "?" else "&") +
            "imei=" + Uri.encode(account.getImei()) + "&token=" + Uri.encode(account.getToken())
    }
}
