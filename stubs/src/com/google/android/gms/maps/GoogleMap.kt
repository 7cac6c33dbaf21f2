/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps): the real one needs the Google
 * Play services app, which is not on this host. It keeps only what the app calls: markers, the
 * camera and the listeners. Each marker shows as a tappable image in the map fragment's view; no
 * map tiles are drawn.
 */
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.ln
import kotlin.math.max

class GoogleMap internal constructor(private val view: ViewGroup) {
    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    private val uiSettings = UiSettings()
    private var markerClickListener: OnMarkerClickListener? = null
    private var minZoom = 2f
    private var maxZoom = 21f
    val markers = ArrayList<Marker>()
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = minZoom
        private set

    fun getUiSettings() = uiSettings

    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    internal fun setCamera(target: LatLng, zoom: Float) {
        cameraTarget = target
        cameraZoom = zoom.coerceIn(minZoom, maxZoom)
    }

    fun moveCamera(update: CameraUpdate) = update.applyTo(this)

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** Moves at once, then reports the animation finished. */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) {
        moveCamera(update)
        callback?.onFinish()
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker(options.markerPosition!!)
        markers.add(marker)
        view.addView(ImageView(view.context).apply {
            setImageBitmap(options.markerIcon?.bitmap)
            tag = marker
            setOnClickListener { markerClickListener?.onMarkerClick(marker) }
        })
        return marker
    }

    fun clear() {
        markers.clear()
        view.removeAllViews()
    }
}

class UiSettings {
    var isMapToolbarEnabled = true
        private set

    fun setMapToolbarEnabled(enabled: Boolean) {
        isMapToolbarEnabled = enabled
    }
}

class CameraUpdate internal constructor(internal val applyTo: (GoogleMap) -> Unit)

object CameraUpdateFactory {
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { it.setCamera(target, zoom) }

    fun zoomBy(amount: Float) = CameraUpdate { map ->
        map.cameraTarget?.let { map.setCamera(it, map.cameraZoom + amount) }
    }

    /** Centres the bounds at the zoom whose 360-degree world width shows their larger span. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
        val span = max(bounds.northeast.latitude - bounds.southwest.latitude,
            bounds.northeast.longitude - bounds.southwest.longitude)
        it.setCamera(bounds.center, if (span > 0) (ln(360 / span) / ln(2.0)).toFloat() else Float.MAX_VALUE)
    }
}

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** Calls back on the main thread, as the real map does once it is ready. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post {
            callback.onMapReady(map ?: GoogleMap(requireView() as ViewGroup).also { map = it })
        }
    }
}
