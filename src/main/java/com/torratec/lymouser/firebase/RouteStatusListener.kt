/*
 * When any task it is attached to completes, successful or not, it sets routeStatus to 1 under the
 * given reference.
 */
package com.torratec.lymouser.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference

class RouteStatusListener(private val ref: DatabaseReference) : OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        ref.child("routeStatus").setValue(1L)
    }

}
