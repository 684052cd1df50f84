/*
 * Clears LMHomeActivity's shared isRefreshPending flag whenever any dialog using this listener is
 * dismissed.
 */
package com.torratec.lymouser.activity.home

import android.content.DialogInterface

object DismissFlagResetListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // The dialog argument is ignored, so a null dialog still resets the flag.
        LMHomeActivity.isRefreshPending = false
    }
}
