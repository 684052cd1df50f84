/*
 * Restarts the owner's animatorSet whenever an animation it listens to ends, provided that set
 * exists; the other callbacks do nothing.
 */
package com.torratec.lymouser.utils

import android.animation.Animator

class PolyLineAnimatorListener : Animator.AnimatorListener {
    /**
     * Must be assigned before the first end callback, or reading it throws.
     */
    lateinit var owner: PolyLineUtil

    override fun onAnimationEnd(animation: Animator) {
        if (owner.animatorSet != null) {
            owner.animatorSet!!.start()
        }

    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationStart(animation: Animator) {

    }
}
