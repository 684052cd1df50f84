/*
 * A completion listener for the heartbeat write. On any outcome, success or failure, it saves the
 * current device time through LMPreference, and it does nothing when context is null.
 */
package com.torratec.lymouser.firebase

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.torratec.lymouser.utils.LMPreference
import java.util.Calendar

class HeartBeatCompleteListener(private val timeInMillis: Long, private val context: Context?) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        val c = Calendar.getInstance()
        c.timeInMillis
        if (context != null) {
            LMPreference.setHeartBeatUpdatedTime(context, Calendar.getInstance().timeInMillis)
        }
    }

}
