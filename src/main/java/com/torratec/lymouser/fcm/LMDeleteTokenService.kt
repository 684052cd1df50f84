package com.torratec.lymouser.fcm

import android.app.IntentService
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.torratec.lymouser.utils.LMPreference
import java.io.IOException

/**
 * IntentService runs onHandleIntent on a worker thread, so the blocking instance-id calls below
 * stay off the main thread.
 */
class LMDeleteTokenService : IntentService(LMDeleteTokenService.TAG) {
    /**
     * Deleting the firebase instance id and the stored device id. Once deleted, request a new
     * token.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            /**
             * Delete the saved instanceId
             *
             * @throws IOException
             */
            FirebaseInstanceId.getInstance().deleteInstanceId()
            // The stored device id is cleared so the deleted token is not kept; onNewToken stores
            // the replacement.
            LMPreference.setDeviceId(applicationContext, null)

            // Requesting new token
            FirebaseInstanceId.getInstance().token
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    companion object {

        val TAG: String = LMDeleteTokenService::class.java.simpleName
    }
}
