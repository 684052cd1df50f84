package com.torratec.lymouser.fragment.account

import android.view.View

// Re-enables the given view when run.
class ViewEnableRunnable(private val view: View) : Runnable {
    /**
     * Runs on the view's handler after the delay set by postDelayed.
     */
    override fun run() {
        view.isEnabled = true
    }
}
