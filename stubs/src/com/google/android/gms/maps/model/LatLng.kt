/*
 * Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model), which need
 * the Google Play services app that this host lacks: only the members the app calls.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            )
        }
    }
}

class Marker internal constructor(val position: LatLng) {
    var tag: Any? = null
}

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerIcon: BitmapDescriptor? = null

    fun position(position: LatLng) = apply { markerPosition = position }

    fun icon(icon: BitmapDescriptor?) = apply { markerIcon = icon }

    /** The stand-in draws no map, so the anchor is not used. */
    fun anchor(u: Float, v: Float) = this
}
