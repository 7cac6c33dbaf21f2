package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.core.content.ContextCompat
import app.net.ResponseHandler
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import common.ApiAuth
import http.HttpRequest
import network.RequestMode
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tracks this device: each fix of Android's location providers is reported to the server, where
 * p_posicionesSP returns it as the device's last position.
 */
class LocationManager2(private val context: Context) {
    private val listener = LocationListener { report(it) }

    /** Throws SecurityException while no location permission is granted, as Android's updates do. */
    fun startTracking() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) throw SecurityException("no location permission")
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in manager.getProviders(true)) {
            if (provider != LocationManager.PASSIVE_PROVIDER) {
                manager.requestLocationUpdates(provider, 60_000L, 10f, listener, Looper.getMainLooper())
            }
        }
    }

    private fun report(location: Location) {
        val row = JSONObject()
            .put("sp_cIMEI", RenvaTroApplication.getAppGlobalData().imei)
            .put("sp_rLatitud", location.latitude.toString())
            .put("sp_rLongitud", location.longitude.toString())
            .put("sp_tFechaHora", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(location.time)))
        val server = RenvaTroApplication.getServerConfig()
        val url = server.getBaseUrl() + ":" + server.getPort() + "/rest/save/p_posicionesSP?data=" +
            Uri.encode(row.toString()) + ApiAuth.buildAuthQuery(false)
        HttpRequest(url, ResponseHandler(), RequestMode.NETWORK).execute()
    }
}
