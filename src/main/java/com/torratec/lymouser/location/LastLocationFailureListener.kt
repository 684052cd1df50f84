/*
 * Logs a message and prints the stack trace when reading the last known location fails.
 * getLastLocation attaches the single shared instance.
 */
package com.torratec.lymouser.location

import com.google.android.gms.tasks.OnFailureListener
import com.torratec.lymouser.utils.LMLog

class LastLocationFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        LMLog.log("MapDemoActivity", "Error trying to get last GPS location")
        e.printStackTrace()
    }

    companion object {
        val instance = LastLocationFailureListener()
    }
}
