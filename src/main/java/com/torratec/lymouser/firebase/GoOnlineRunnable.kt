/*
 * A Runnable that logs, then reconnects the default Realtime Database; connectToFirebase posts it
 * after going offline.
 */
package com.torratec.lymouser.firebase

import com.google.firebase.database.FirebaseDatabase
import com.torratec.lymouser.utils.LMLog

object GoOnlineRunnable : Runnable {
    override fun run() {
        LMLog.log("Connected Time", "goOnline")
        FirebaseDatabase.getInstance().goOnline()
    }
}
