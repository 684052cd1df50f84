/*
 * Runs as a service that does no work and only logs each lifecycle callback under the tag "###".
 * Because `onBind` returns null, it cannot be bound. Because `onStartCommand` returns
 * `START_NOT_STICKY`, the system does not recreate it after killing it.
 */
package com.torratec.lymouser.app

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class LMApplicationService : Service() {

    private val tag = "###"

    override fun onCreate() {
        super.onCreate()
        Log.i(tag, "onCreate()")
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(tag, "onDestroy()")
    }


    override fun onLowMemory() {
        super.onLowMemory()
        Log.i(tag, "onLowMemory()")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.i(tag, "onStartCommand()")
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Log.i(tag, "onTaskRemoved()")
    }

}
