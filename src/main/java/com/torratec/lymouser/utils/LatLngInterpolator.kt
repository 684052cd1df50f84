package com.torratec.lymouser.utils

import com.google.android.gms.maps.model.LatLng

/**
 * Gives the point a [fraction] (0..1) of the way from [a] to [b]; used to animate markers.
 */
interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Straight-line interpolation on latitude and longitude, which is close enough over the short
     * distances a marker moves between two updates.
     */
    class Linear : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            val lng = (b.longitude - a.longitude) * fraction + a.longitude
            return LatLng(lat, lng)
        }
    }

    /**
     * Like Linear, but takes the short way round when the two points lie on either side of the
     * 180th meridian.
     */
    class LinearFixed : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            var lngDelta = b.longitude - a.longitude
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360
            }
            val lng = lngDelta * fraction + a.longitude
            return LatLng(lat, lng)
        }
    }
}
