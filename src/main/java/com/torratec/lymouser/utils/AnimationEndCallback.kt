package com.torratec.lymouser.utils

/**
 * Called once an LMUtils.expand/collapse animation has finished.
 */
interface AnimationEndCallback {
    fun onAnimationEnd()
}
