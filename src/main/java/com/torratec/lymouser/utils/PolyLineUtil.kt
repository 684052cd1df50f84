/*
 * Draws a route on a GoogleMap and moves the camera to frame it. animateRoute stores the map, uses
 * clearPolyLine to drop earlier polylines and animators, and adds a transparent polyline holding
 * the points. checkBounds, moveToBounds and moveToBoundsFromHome then fit the camera to those
 * points, padded by the pixel height of the pickup pin bitmap. The listener objects share state
 * with resume: animatorListener loops ended animations unless a cancel was recorded and remembers
 * the animator that started, and resume restarts that animator after a cancel.
 */
package com.torratec.lymouser.utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.SquareCap
import com.torratec.lymouser.R
import com.torratec.lymouser.app.LMConstants

class PolyLineUtil {

    private var map: GoogleMap? = null

    private var latLngs: List<LatLng>? = null

    private var bottomPolyline: Polyline? = null

    private var abovePolyline: Polyline? = null

    private var routePolyline: Polyline? = null

    private var fadeAnimator: ValueAnimator? = null

    private var growAnimator: ValueAnimator? = null

    private var shrinkAnimator: ValueAnimator? = null

    internal var animatorSet: AnimatorSet? = null

    private var animationStarted: Boolean = false

    private var screen: String? = null

    internal var cancelled: Boolean = false

    private var curAnimator: Animator? = null


    /**
     * Only the first and last points are included, so the camera frames the endpoints, and points
     * must be non-empty. Nothing happens until a map has been stored by animateRoute or
     * moveToBoundsFromHome.
     */
    fun zoomToPolyline(polyline: Polyline, context: Context?) {
        if (map == null) return
        val builder = LatLngBounds.Builder()

        builder.include(polyline.points[0])
        builder.include(polyline.points[polyline.points.size - 1])

        /*Poly Line Side Padding*/
        val scale = context!!.resources.displayMetrics.density
        // The bitmap is decoded only for its height, which becomes the camera padding in pixels on
        // every side.
        val pin = BitmapFactory.decodeResource(context.resources, R.drawable.pickup_map_pin)
        val pitDifference: Int = pin.height

        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),pitDifference))
    }


    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // An Animator's cancel fires onAnimationCancel before onAnimationEnd, so a cancelled
            // animation sets the flag first and is not restarted here. Otherwise the animation
            // loops for as long as animatorSet is non-null.
            if (animatorSet != null && !cancelled) {
                animation.start()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            // screen is set only by resume, so this throws if resume has not run yet.
            LMLog.logError("AnimatorListener", "onAnimationCancel: " + screen!!)
            cancelled = true
        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {
            LMLog.logError("AnimatorListener", "onAnimationStart: " + screen!!)
            animationStarted = true
            // Remembered so that resume knows which animator to restart.
            curAnimator = animation
        }
    }

    private val shrinkAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // When the shrink ends, the bottom line takes over the upper line's points.
            bottomPolyline!!.points = abovePolyline!!.points

        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {
            curAnimator = animation
        }
    }

    private val fadeAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            // When the fade ends, the upper line turns gray and copies the bottom line's points.
            abovePolyline!!.color = LMConstants.GRAY_COLOR
            abovePolyline!!.points = bottomPolyline!!.points
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {

        }
    }

    fun animateRoute(map: GoogleMap, latLngs: List<LatLng>) {
        this.map = map
        this.latLngs = latLngs
        val numPoints = latLngs.size
        // Clearing first leaves only this route's polyline on the map.
        clearPolyLine()
        // Transparent, so nothing is visible, but its points are what checkBounds and the
        // moveToBounds methods read.
        routePolyline = map.addPolyline(createPolylineOptions(Color.TRANSPARENT))
        routePolyline!!.points = latLngs
    }

    fun checkBounds(context: Context?) {
        if (routePolyline == null) return
        // A route of 50 points fits every point via moveToBounds, while one of 51 frames only its
        // endpoints via zoomToPolyline.
        if (routePolyline!!.points.size <= 50) {
            moveToBounds(context)
        } else {
            zoomToPolyline(routePolyline!!, context)
        }
    }

    fun clearPolyLine() {
        // Each animator is cancelled while its listeners are still attached, so they see the
        // cancel. Removing them afterwards stops any later reaction.
        if (animatorSet != null) {
            animatorSet!!.cancel()
            animatorSet!!.removeAllListeners()
            animatorSet = null
        }
        if (growAnimator != null) {
            growAnimator!!.cancel()
            growAnimator!!.removeAllListeners()
            growAnimator = null
        }
        if (shrinkAnimator != null) {
            shrinkAnimator!!.cancel()
            shrinkAnimator!!.removeAllListeners()
            shrinkAnimator = null
        }
        if (fadeAnimator != null) {
            fadeAnimator!!.cancel()
            fadeAnimator!!.removeAllListeners()
            fadeAnimator = null
        }
        if (bottomPolyline != null) {
            bottomPolyline!!.remove()
        }
        if (abovePolyline != null) {
            abovePolyline!!.remove()
        }
        if (routePolyline != null) {
            routePolyline!!.remove()
        }
    }

    fun moveToBounds(context: Context?) {
        if (routePolyline == null) return
        val points = routePolyline!!.points ?: return
        val builder = LatLngBounds.Builder()
        for (latLng in points) {
            builder.include(latLng)
        }
        val pin = BitmapFactory.decodeResource(context!!.resources, R.drawable.pickup_map_pin)
        val pitDifference: Int = pin.height
        val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), pitDifference)
        map?.animateCamera(cu)
    }

    /**
     * The given bounds are used only when there is no route polyline; otherwise the route's points
     * are framed with pin-height padding.
     */
    fun moveToBoundsFromHome(context: Context?, bounds: LatLngBounds, googleMap: GoogleMap) {
        map = googleMap
        val points = routePolyline?.points
        if (points == null) {
            moveCamera(true, context!!, bounds)
        } else {
            val builder = LatLngBounds.Builder()
            for (latLng in points) {
                builder.include(latLng)
            }
            val pin = BitmapFactory.decodeResource(context!!.resources, R.drawable.pickup_map_pin)
            val pitDifference: Int = pin.height
            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), pitDifference)
            map?.animateCamera(cu)
        }
    }

    private fun moveCamera(animated: Boolean, context: Context, bounds: LatLngBounds?) {
        if (map == null) return
        val scale = context.resources.displayMetrics.density
        // Converts 50 dp to pixels, and the +0.5 rounds the value. At density 2.0 this gives
        // 100.5, so 100 px; at density 1.5 it gives 75.5, so 75 px.
        val padding = (50 * scale + 0.5f).toInt() // offset from edges of the map in pixels

        if (animated) {
            map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
        } else {
            map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
        }
    }

    private fun createPolylineOptions(color: Int): PolylineOptions {
        // The width is 10 px, and a z-index of 2 draws the line above overlays with a lower
        // z-index.
        return PolylineOptions()
                .width(10f).zIndex(2f)
                .color(color)
                .startCap(SquareCap())
                .endCap(SquareCap())
                .jointType(JointType.ROUND)
    }


    /**
     * Restarts the last started animator only if one has started and a cancel was recorded. The
     * flag is cleared first so that animatorListener loops it again when it ends.
     */
    fun resume(screen: String) {
        this.screen = screen
        if (animationStarted) {
            if (cancelled) {
                cancelled = false
                curAnimator!!.start()
            }
        }

    }

    /**
     * Frames the first and last entries on the map passed in, not the stored one. latLngs must be
     * non-empty and context non-null.
     */
    fun setTaxiBounds(context: Context?, latLngs: List<LatLng>, googleMap: GoogleMap?) {
        if (googleMap == null) return
        val builder = LatLngBounds.Builder()
        builder.include(latLngs[0])
        builder.include(latLngs[latLngs.size - 1])

        val scale = context!!.resources.displayMetrics.density
        val pin = BitmapFactory.decodeResource(context.resources, R.drawable.pickup_map_pin)
        val pitDifference: Int = pin.height
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), pitDifference))

    }

    companion object {

        private val CIRCLE_DOT = Dot()

        /**
         * The gap length is in pixels.
         */
        private val CIRCLE_GAP = Gap(10f)
    }


}
