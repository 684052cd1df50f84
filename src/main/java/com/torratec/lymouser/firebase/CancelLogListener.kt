/*
 * Logs through LMLog when a task it is attached to is cancelled.
 */
package com.torratec.lymouser.firebase

import com.google.android.gms.tasks.OnCanceledListener
import com.torratec.lymouser.utils.LMLog

object CancelLogListener : OnCanceledListener {
    override fun onCanceled() {
        LMLog.log("", "")
    }
}
