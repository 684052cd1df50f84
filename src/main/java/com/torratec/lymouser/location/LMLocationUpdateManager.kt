/*
 * Tracks the device position through the fused location provider, either once from the last known
 * fix via getLastLocation or continuously via getLocation. Each fix is stored in latestLocation
 * and passed to the registered LocationUpdateListener. When LMPreference holds a user id, the fix
 * is also written as an LMUserLocation through LMFireBaseManager. getLocation sets the context and
 * listener that the shared callback reads, and removeLocationUpdate stops that callback and drops
 * the listener.
 */
package com.torratec.lymouser.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.models.LMUserLocation
import com.torratec.lymouser.utils.LMPreference

object LMLocationUpdateManager {


    private var locationRequest: LocationRequest? = null

    /**
     * Both intervals are in milliseconds: a fix is requested about every 10 s, but fixes are
     * accepted as often as every 2 s when they are available.
     */
    private const val updateInterval: Long = 10000
    private const val fastestInterval: Long = 2000

    var locationUpdateListener: LocationUpdateListener? = null
    /**
     * Both this object's callback and LastLocationSuccessListener write this field, so location
     * and updatedLocation return whichever fix was written last.
     */
    internal var latestLocation: Location? = null

    /**
     * getLocation sets this application context. While it is still null, the callback keeps
     * notifying the listener but saves nothing for the user.
     */
    internal var context:Context? = null
    val location: Location? get() = latestLocation

    val updatedLocation: Location? get() = latestLocation


    /**
     * Callback for location updates. Stores the newest position in latestLocation,
     * passes it to the listener and saves it for the current user.
     */
    private val locationCallBack = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {

            latestLocation = locationResult.lastLocation
            locationUpdateListener?.locationUpdate(locationResult.lastLocation)

            context?.let {

                LMPreference.getUserId(it)?.let { userId ->
                    val userLocation = LMUserLocation()
                    userLocation.latitude = latestLocation?.latitude
                    userLocation.longitude = latestLocation?.longitude
                    LMFireBaseManager.setUserLocation(userId, userLocation)
                }
            }

        }
    }


    interface LocationUpdateListener{
        fun locationUpdate(location:Location)
    }


    /**
     * The lint permission check is suppressed here, so the caller must already have location
     * permission granted before calling.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(context: Context,  locationUpdateListener: LocationUpdateListener?) {

        val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        mFusedLocationClient.lastLocation
                .addOnSuccessListener(LastLocationSuccessListener(locationUpdateListener,context))
                .addOnFailureListener(LastLocationFailureListener.instance)
    }


    fun removeLocationUpdate(context: Context) {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallBack)
        locationUpdateListener = null
    }

    @SuppressLint("MissingPermission")
    fun getLocation(context: Context,  locationUpdateListener: LocationUpdateListener?) {
        // The application context is kept rather than the given one, so the singleton does not
        // hold on to an Activity.
        this.context = context.applicationContext
        this.locationUpdateListener = locationUpdateListener

        locationRequest = LocationRequest()
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest!!.interval = updateInterval
        locationRequest!!.fastestInterval = fastestInterval

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest!!)
        val locationSettingsRequest = builder.build()
        val settingsClient = LocationServices.getSettingsClient(context)
        settingsClient.checkLocationSettings(locationSettingsRequest)
        // Results arrive on the calling thread's Looper through locationCallBack until
        // removeLocationUpdate is called.
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, locationCallBack, Looper.myLooper())
    }
}
