package geo

import android.location.Location
import com.google.android.gms.maps.model.LatLng

object GeoUtils {
    /** Metres between two points on the earth; 0 while either is unknown. */
    fun distanceBetween(from: LatLng?, to: LatLng?): Double {
        if (from == null || to == null) return 0.0
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0].toDouble()
    }
}
