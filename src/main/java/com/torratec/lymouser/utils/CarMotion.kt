package com.torratec.lymouser.utils

import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.torratec.lymouser.models.LMLocation

/**
 * Moves one car marker smoothly from fix to fix and turns it to face its direction of travel.
 * A fix that arrives while the previous move is still running cancels that move and starts from
 * wherever the marker is at that moment.
 */
class CarMotion(private val marker: Marker) {

    private var animator: ValueAnimator? = null
    private val interpolator: LatLngInterpolator = LatLngInterpolator.LinearFixed()
    private var destroyed = false

    /**
     * Moves the car to [location]; fixes without both coordinates are ignored.
     */
    fun updateLocation(location: LMLocation) {
        updateLocation(location, null, 0f, 0)
    }

    /**
     * As updateLocation(location), and when [map] is given and the trip is under way (status 1,
     * driver on the way, or 3, ride in progress) the camera follows the car at [zoom].
     */
    fun updateLocation(location: LMLocation, map: GoogleMap?, zoom: Float, tripStatus: Int) {
        if (destroyed) return
        val lat = location.latitude ?: return
        val lng = location.longitude ?: return
        val target = LatLng(lat, lng)
        val start = marker.position

        animator?.cancel()
        if (start == null) {
            marker.position = target
            return
        }
        val distance = distanceInMeters(start, target)
        // A move of under a metre is GPS noise: no turn and no animation.
        if (distance < 1f) return
        marker.rotation = bearing(start, target)

        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        valueAnimator.duration = ANIMATION_DURATION_MS
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.addUpdateListener { animation ->
            if (!destroyed) {
                marker.position = interpolator.interpolate(animation.animatedFraction, start, target)
            }
        }
        valueAnimator.start()
        animator = valueAnimator

        if (map != null && (tripStatus == 1 || tripStatus == 3)) {
            if (zoom > 0f) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(target))
            }
        }
    }

    /**
     * Stops any running move. The marker itself stays where it is; its owner removes it.
     */
    fun destroy() {
        destroyed = true
        animator?.cancel()
        animator = null
    }

    private fun distanceInMeters(from: LatLng, to: LatLng): Float {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0]
    }

    /**
     * Compass bearing in degrees (0 = north, clockwise) from [from] to [to].
     */
    private fun bearing(from: LatLng, to: LatLng): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = Math.sin(dLng) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)
        return ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360).toFloat()
    }

    companion object {
        private const val ANIMATION_DURATION_MS = 2000L
    }
}
