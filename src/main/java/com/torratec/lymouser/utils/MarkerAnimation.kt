package com.torratec.lymouser.utils

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Slides a marker to a new position instead of making it jump.
 */
object MarkerAnimation {

    private const val DURATION_MS = 1000L

    /**
     * Animates [marker] from where it is now to [finalPosition] over DURATION_MS, placing it with
     * [interpolator] on every frame. ("GB" = Gingerbread and later: a ValueAnimator.)
     */
    fun animateMarkerToGB(marker: Marker, finalPosition: LatLng, interpolator: LatLngInterpolator) {
        val startPosition = marker.position
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = DURATION_MS
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedFraction
            marker.position = interpolator.interpolate(fraction, startPosition, finalPosition)
        }
        animator.start()
    }
}
