/*
 * Drives a lift-and-drop animation of a marker view and its shadow view, meant to be fed the map's
 * camera callbacks. onCameraMoveStarted runs startBounce, which raises the marker 200 px and
 * shrinks the shadow. Once any move has started, each onCameraIdle runs settle, which drops the
 * marker to the parent's origin and restores the shadow in parallel, then chains bounceDown and
 * bounceUp for a small rebound. The two AnimatorSet fields are shared, so each new phase cancels
 * whichever set is still running. The companion keeps one shared instance.
 */
package com.torratec.lymouser.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.GoogleMap

class MarkerBounceAnimation(internal var view: View?, internal var shadowView: View?) {
    private var bounceSet: AnimatorSet? = null
    private var restoreSet: AnimatorSet? = null
    internal var bounceCount: Int = 0
    internal var googleMap: GoogleMap? = null
    private var moveStarted: Boolean = false
    private val bounceHeight: Float = 200f
    internal var interpolator: TimeInterpolator = AccelerateDecelerateInterpolator()
    internal var duration: Long = 300

    fun startAnimation() {}

    fun onCameraMoveStarted(reason: Int) {
        startBounce()
        moveStarted = true
    }

    fun onCameraIdle() {
        if (moveStarted) {
            settle()
        }
    }

    // Lifts the marker and shrinks its shadow while the camera moves
    fun startBounce() {
        // Cancel both sets first so a previous bounce or a running restore cannot keep writing the
        // same shadow and translation properties against this one.
        if (bounceSet != null && bounceSet!!.isRunning)
            bounceSet!!.cancel()
        if (restoreSet != null && restoreSet!!.isRunning)
            restoreSet!!.cancel()

        val scaleDownX = ObjectAnimator.ofFloat(shadowView, "scaleX", 0.3f)
        val scaleDownY = ObjectAnimator.ofFloat(shadowView, "scaleY", 0.3f)
        // The explicit start value makes every bounce begin its alpha from 0.8, whatever alpha the
        // shadow currently has.
        val shadowFadeOut = ObjectAnimator.ofFloat(shadowView, "alpha", 0.8f, 1f)

        bounceSet = AnimatorSet()

        // The target is -200 px of translation, in pixels rather than dp, measured from the view's
        // layout position.
        val anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -bounceHeight)
        // Each play(anim).with(...) call joins one more shadow animator to the lift, so all four
        // start together and share the duration set below.
        bounceSet!!.play(anim).with(scaleDownX)
        bounceSet!!.play(anim).with(scaleDownY)

        bounceSet!!.play(anim).with(shadowFadeOut)

        bounceSet!!.setDuration(duration)
        bounceSet!!.start()
    }

    fun bounceDown() {
        // Both views are required here, while bounceUp only needs the marker view.
        if (view == null) return
        if (shadowView == null) return
        // x() and y() animate the view's absolute position in its parent, so this moves it to x 0
        // and y -20 px over 160 ms, then chains into bounceUp.
        view!!.animate()
                .x(0f)
                .y(-20f)
                .setDuration(160)
                .setInterpolator(interpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        bounceUp()
                        // The shadow reference is checked again because distroy can null it while
                        // the animation is still running.
                        if (shadowView != null)
                            shadowView!!.alpha = 0.8f
                    }
                }).start()

    }

    fun bounceUp() {
        if (view == null) return
        view!!.animate()
                .x(0f)
                .y(0f)
                .setDuration(80)
                .setInterpolator(interpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        if (shadowView != null)
                            shadowView!!.alpha = 0.8f
                    }
                }).start()
    }

    fun settle() {
        if (view == null) return
        view!!.animate()
                .x(0f)
                .y(0f)
                .setDuration(400)
                .setInterpolator(interpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        bounceDown()
                    }
                }).start()
        // The shadow restore starts right away, running during the 400 ms drop rather than after
        // it.
        restoreShadow()
    }

    private fun restoreShadow() {
        if (bounceSet != null && bounceSet!!.isRunning)
            bounceSet!!.cancel()
        if (restoreSet != null && restoreSet!!.isRunning)
            restoreSet!!.cancel()
        if (shadowView == null) return
        val scaleDownX = ObjectAnimator.ofFloat(shadowView, "scaleX", 1f)
        val scaleDownY = ObjectAnimator.ofFloat(shadowView, "scaleY", 1f)
        restoreSet = AnimatorSet()
        restoreSet!!.play(scaleDownX).with(scaleDownY)

        // The alpha animator starts from the shadow's alpha at this moment, so cutting a bounce
        // short does not make the shadow jump.
        restoreSet!!.play(scaleDownX).with(ObjectAnimator.ofFloat(shadowView, "alpha", shadowView!!.alpha, 0.8f))
        restoreSet!!.setDuration(200)
        restoreSet!!.start()
    }

    companion object {
        private var instance: MarkerBounceAnimation? = null

        /**
         * The arguments are used only when no instance exists yet; later calls return the existing
         * instance, still bound to the earlier views.
         */
        fun getInstance(view: View, shadowView: View): MarkerBounceAnimation {
            if (instance == null)
                instance = MarkerBounceAnimation(view, shadowView)
            return instance!!
        }

        /**
         * Clearing the view references releases them, and the next getInstance call builds a fresh
         * instance.
         */
        fun distroy() {
            if (instance == null) return
            instance!!.view = null
            instance!!.shadowView = null
            instance = null
        }
    }

}
