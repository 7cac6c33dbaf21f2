package connectivity

import android.content.Context
import android.net.ConnectivityManager
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication

/** Network state and the Bluetooth button's settings. */
object ConnectivityChecker {
    private fun prefs() = RenvaTroApplication.getAppContext()
        .getSharedPreferences(RenvaTroApplication.PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun isAvailable(): Boolean {
        val manager = RenvaTroApplication.getAppContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isBtButtonEnabled(): Boolean = prefs().getBoolean("bt_button_enabled", false)

    @JvmStatic
    fun getBtButtonActionUuid(): String = prefs().getString("bt_button_action_uuid", "") ?: ""
}
