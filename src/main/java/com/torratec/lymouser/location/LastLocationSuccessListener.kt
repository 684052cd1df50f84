/*
 * Handles the result of the one-shot last-location request. A non-null fix becomes
 * LMLocationUpdateManager's latest location. When a listener was given, it is notified and the fix
 * is saved for the stored user id.
 */
package com.torratec.lymouser.location

import android.content.Context
import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.models.LMUserLocation
import com.torratec.lymouser.utils.LMPreference

class LastLocationSuccessListener(private val listener: LMLocationUpdateManager.LocationUpdateListener?, private val context: Context) :
    OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            LMLocationUpdateManager.latestLocation = location
            val loc = LMLocationUpdateManager.latestLocation
            // Without a listener, the location is still stored in the manager but is neither
            // reported nor written through LMFireBaseManager.
            if (loc != null && listener != null) {
                listener.locationUpdate(loc);


                LMPreference.getUserId(context)?.let { userId ->
                    val userLocation = LMUserLocation()
                    userLocation.latitude = loc.latitude
                    userLocation.longitude = loc.longitude
                    LMFireBaseManager.setUserLocation(userId, userLocation)
                }
            }
        }
    }
}
