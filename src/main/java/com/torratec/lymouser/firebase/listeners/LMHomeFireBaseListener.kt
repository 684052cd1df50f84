/*
 * Connects Firebase Realtime Database value events for the signed-in user to the home screen while
 * a ride is being requested. The user listener reports whether the user node exists, and
 * populateDetails reads the current trip id and the active request id from it. A request id
 * attaches the request-id, request-value and request-status listeners, and their results go to the
 * RequestFirbaseUpdateListener given to setListener. A separate location listener moves the car
 * markers held by the home activity. requestId, tripId, driverId and the two sent flags are shared
 * across these callbacks, and setListener has to run first because several callbacks dereference
 * updateListener with !!.
 */
package com.torratec.lymouser.firebase.listeners

import android.text.TextUtils
import com.google.android.gms.maps.model.Marker
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.CarMotion
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference

class LMHomeFireBaseListener
/**
 * This is a constructor
 *   @param homeActivity the activity
 *
 */
    (private var homeActivity: LMHomeActivity) {

    // Receives every screen-level event; showAcceptedScreen, noDriverFound, nearByDetails and
    // rejectAllDrivers reach it through !!, so it must be set before those paths run.
    private var updateListener: RequestFirbaseUpdateListener? = null
    // Request currently followed; leaveRequest compares it with an incoming id to detach old
    // listeners, and updateFireBase resets it to null.
    var requestId: String? = null
    // Set from the "currentTrip" child; while it is null or empty, an emptied request id is
    // reported as noDriverFound.
    var tripId: String? = null
    // Kept so removeListener can detach the location listener using the same ids it was attached
    // with.
    private var driverIds: String? = null
    private var currentTripId: String? = null
    // Each flag limits its analytics event to one send per instance of this class; nothing here
    // resets them.
    private var requestRejectedSent = false
    private var requestTimeoutSent = false
    // Last non-blank driver id, kept across snapshots so rejection and timeout events can carry it
    // even when a later snapshot has no driverId child.
    private var driverId: String = ""

    private var userListener: ValueEventListener? = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Callbacks that arrive with no stored user id are ignored.
            if (LMPreference.getUserId(homeActivity) == null)
                return
            LMFireBaseManager.setServerTime()
            // A missing user node calls callOnlineApi(null) and marks the user absent; otherwise
            // the children are parsed by populateDetails.
            if (dataSnapshot.value == null) {
                homeActivity.callOnlineApi(null)
                homeActivity.setUserExist(false)
            } else {
                homeActivity.setUserExist(true)
                populateDetails(dataSnapshot)
            }

            if (dataSnapshot.key == "menuUpdatedAt") {
                val updatedAt = dataSnapshot.value as Long
                checkServerTime(updatedAt)
            }
        }
        override fun onCancelled(firebaseError: DatabaseError) {}
    }

    fun checkServerTime(updatedAt: Long){
        LMFireBaseManager.setServerTimeListener(object : ValueEventListener{
            override fun onDataChange(dataSnapshot: DataSnapshot) {
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    // Watches the user's currentTrip node, which checkTripStatus attaches.
    private var currentTripListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (LMPreference.getUserId(homeActivity) == null)
                return
            if (dataSnapshot.key == "currentTrip") {
                currentTripId = dataSnapshot.getValue(String::class.java)
                val tripIdValue = currentTripId
                // Null or "" leaves the listener attached to wait. A non-empty id detaches it
                // first, so showAcceptedScreen fires once per attach.
                if (tripIdValue != null && tripIdValue.isNotEmpty()) {
                    removeCurrentTripIDListener()
                    updateListener!!.showAcceptedScreen(tripIdValue)
                }
            }
        }

        override fun onCancelled(firebaseError: DatabaseError) {}
    }

    private val driverLocationListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Children are keyed by driver id; the same key looks up the marker and CarMotion in
            // the home activity's maps, and both maps must be non-null.
            for (postSnapshot in dataSnapshot.children) {
                val location = postSnapshot.getValue(LMLocation::class.java)

                val marker = homeActivity.limoMarkers!![postSnapshot.key] as Marker?
                val carMotion = homeActivity.limoCarMotions!![postSnapshot.key] as CarMotion? ?: continue
                if (marker != null && location != null) {
                    carMotion.updateLocation(location)
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * This is a method to login to firebase.
     */
    fun loginToFireBase() {
        // Uses the stored user id as the heartbeat owner.
        LMFireBaseManager.setHeartBeat(LMPreference.getUserId(homeActivity), homeActivity)
    }

    /**
     * This is a method to populate the details
     * @param dataSnapshot Snapshot
     */
    fun populateDetails(dataSnapshot: DataSnapshot?) {
        // dataSnapshot must be non-null; a child with a null key ends the loop and leaves later
        // children unread.
        for (keySnapshot in dataSnapshot!!.children) {
            if (keySnapshot.key == null) {
                return
            }
            if (keySnapshot.key == "currentTrip") {
                // A trip clears the stored request id and attaches currentTripListener.
                tripId = keySnapshot.value as String
                LMPreference.setCurrentRequestId(homeActivity, null)
                LMLog.instaBugLogger("tripId= $tripId")
                checkTripStatus()
            } else if (keySnapshot.key == "request") {
                val newRequestId = keySnapshot.value as String
                // Runs before requestId is overwritten because it compares against the old id.
                // With old "a" and new "b", the listeners on "a" are removed; if the new id is
                // also "a", they stay attached.
                leaveRequest(newRequestId)
                requestId = newRequestId
                LMPreference.setCurrentRequestId(homeActivity, requestId)
                LMLog.instaBugLogger("requestId= $requestId")
                // An empty id detaches the request-id listener, and with no trip known, reports
                // noDriverFound. A non-empty id (re)attaches it.
                if (TextUtils.isEmpty(requestId)) {
                    LMFireBaseManager.removeRequestIdListener(requestIdListener, LMPreference.getUserId(homeActivity).toString())
                    if (tripId.isNullOrEmpty()) {
                        updateListener!!.noDriverFound()
                    }
                } else {
                    setRequestIdListener()
                }
            }
        }
    }

    /** Detaches the request listeners from the request held so far when [newRequestId] replaces it. */
    private fun leaveRequest(newRequestId: String) {
        // No-op when no request was held or the id is unchanged.
        if (!requestId.isNullOrEmpty() && requestId != newRequestId) {
            LMFireBaseManager.removeRequestValueListener(requestValueListener, requestId!!)
            LMFireBaseManager.removeRequestStatusListener(requestStatusListener, requestId!!)
        }
    }

    /**
     * This is a method to set  request id listener.
     */
    fun setRequestIdListener() {
        // Detaching before attaching keeps a repeated call from leaving an earlier registration of
        // the same listener in place.
        LMFireBaseManager.removeRequestIdListener(requestIdListener, LMPreference.getUserId(homeActivity).toString())
        LMFireBaseManager.setRequestIdListener(requestIdListener, LMPreference.getUserId(homeActivity).toString())
    }

    /**
     * This is a method to check trip status
     */
    fun checkTripStatus() {
        // The listener detaches itself once a non-empty trip id arrives.
        LMFireBaseManager.setCurrentTripIDListener(currentTripListener, LMPreference.getUserId(homeActivity).toString())
    }

    /**
     * This is a listener for getting the driver assigned for the selected request
     */
    private var requestIdListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(requestIdSnapshot: DataSnapshot) {
            val value = requestIdSnapshot.value
            // Null values are ignored, so the request already followed keeps its listeners.
            if (value != null) {
                // Switches the request-scoped listeners: it drops those on the old id, stores the
                // new one, tags the app with it, then re-attaches the value and status listeners
                // on the new id.
                leaveRequest(value as String)
                requestId = value
                LMApplication.instance?.setTripIdentity("requestId", requestId)
                LMFireBaseManager.removeRequestValueListener(requestValueListener, requestId!!)
                LMFireBaseManager.setRequestValueListener(requestValueListener, requestId!!)
                setRequestCancelListener()
            }
        }

        override fun onCancelled(firebaseError: DatabaseError) {

        }
    }

    /**
     * This is a listener to get call if request class's data changes.
     */
    private var requestValueListener: ValueEventListener = object : ValueEventListener {
        // Every child is read first and acted on only after the loop, so the callbacks do not
        // depend on child order.
        override fun onDataChange(requestSnapshot: DataSnapshot) {
            val gson = Gson()
            var nearByDrivers: List<LMDriver>? = null
            var requestRejected: Long = 0
            var reqTimeout: Long = 0
            var nearByOrderBy = ""
            var routeInfo: LMRouteInfo? = null
            var paymentFailure = false
            for (driverSnapshot in requestSnapshot.children) {
                // A null key returns at once, and the values gathered so far are discarded.
                if (driverSnapshot.key == null) {
                    return
                }
                if (driverSnapshot.key == "driverId") {
                    // A blank driverId is skipped, so the previous driverId stays in place.
                    if ((driverSnapshot.value as String).isNullOrBlank()) {
                        continue
                    }
                    driverId = driverSnapshot.value as String
                    LMLog.instaBugLogger("driverId= $driverId")
                    updateListener?.currentDriver(driverId)
                } else if (driverSnapshot.key == "requestRejected") {
                    requestRejected = driverSnapshot.value as Long
                } else if (driverSnapshot.key == "requestTimeout") {
                    reqTimeout = driverSnapshot.value as Long
                } else if (driverSnapshot.key == "noAcceptStatus") {
                    val noAcceptStatus = driverSnapshot.value as String?
                } else if (driverSnapshot.key == "orderBy") {
                    nearByOrderBy = driverSnapshot.value as String
                } else if (driverSnapshot.key == "routeInfo") {
                    // routeInfo and nearByDetails arrive as JSON strings and are parsed with Gson.
                    val route = driverSnapshot.value as String
                    LMLog.instaBugLogger("route= $route")
                    routeInfo = gson.fromJson(route, LMRouteInfo::class.java)
                } else if (driverSnapshot.key == "nearByDetails") {
                    val nearByDriver = driverSnapshot.value as String
                    LMLog.instaBugLogger("nearByDetails= $nearByDriver")
                    // The anonymous TypeToken keeps the generic List<LMDriver> type available to
                    // Gson at runtime.
                    val listType = object : TypeToken<List<LMDriver>>() {

                    }.type
                    nearByDrivers = gson.fromJson(nearByDriver, listType)
                } else if (driverSnapshot.key == "paymentFailure") {
                    LMApplication.instance?.trackUxCamEvents("credit_card_issue")
                    paymentFailure = driverSnapshot.value as Boolean
                }
            }
            if (paymentFailure) {
                updateListener?.paymentFailure()
            }
            // Example: requestRejected = 1 with driverId "d1" tracks request_rejected with
            // driverId "d1" once. With a blank driverId the flag stays false, so a later snapshot
            // can still send it.
            if (!requestRejectedSent && 1L == requestRejected) {

                if (!driverId.isNullOrBlank()) {
                    requestRejectedSent = true
                    val map = LMApplication.instance?.getMap()
                    // getMap() must return a map here; !! throws otherwise.
                    map!!["driverId"] = driverId
                    LMApplication.instance?.trackUxCamEvents("request_rejected", map)
                }
            }
            if (!requestTimeoutSent && 1L == reqTimeout) {
                if (!driverId.isNullOrBlank()) {
                    requestTimeoutSent = true
                    val map = LMApplication.instance?.getMap()
                    map!!["driverId"] = driverId
                    LMApplication.instance?.trackUxCamEvents("request_time_out", map)
                }
            }
            // Fires only when a nearByDetails child was present; orderBy is then "" and routeInfo
            // null if their children were absent.
            if (nearByDrivers != null)
                notifyNearByDrivers(nearByOrderBy, nearByDrivers, routeInfo)
        }

        override fun onCancelled(firebaseError: DatabaseError) {

        }
    }

    fun notifyNearByDrivers(orderBy: String, nearByDrivers: List<LMDriver>, routeInfo: LMRouteInfo?) {
        updateListener!!.nearByDetails(orderBy, nearByDrivers, routeInfo)
    }

    /**
     * This is a method to set user listener.
     */
    fun setUserListner() {
        // Requires a stored user id; !! throws when there is none.
        LMFireBaseManager.setUserListener(userListener!!, LMPreference.getUserId(homeActivity)!!)
    }

    /**
     * This is a method to set drivers location listener.
     */
    fun setDriversLocationListener(driverIds: String) {
        // Stored for removeListener.
        this.driverIds = driverIds
        // The overload without ids detaches the listener before it is re-attached to the new id
        // list.
        LMFireBaseManager.removeDriverLocationListener(driverLocationListener)
        LMFireBaseManager.setDriversLocationListener(driverLocationListener, driverIds)
    }

    /**
     * This is a method to set a listener to listen  underlying details changes
     *
     * @param updateListener Implemented class's object
     */
    fun setListener(updateListener: RequestFirbaseUpdateListener) {

        this.updateListener = updateListener
    }

    /**
     * This is a listener for request cancel
     */
    fun setRequestCancelListener() {
        // Does nothing until a request id is known.
        if (requestId != null) {
            LMFireBaseManager.removeRequestStatusListener(requestStatusListener, requestId!!)
            LMFireBaseManager.setRequestStatusListener(requestStatusListener, requestId!!)
        }
    }

    private var requestStatusListener = object : ValueEventListener {
        // A value of 1 stops following the request through updateFireBase and then calls
        // rejectAllDrivers; null and other values are ignored.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val now = dataSnapshot.value
            if (now != null)
                if ((now as Long).toInt() == 1) {
                    updateFireBase()
                    updateListener!!.rejectAllDrivers()
                }
        }

        override fun onCancelled(firebaseError: DatabaseError) {

        }
    }

    fun updateFireBase() {
        // When a request is held, value updates stop, the no-driver-acceptance value is written,
        // and the cancellation is acknowledged with the status listener passed in. requestId
        // becomes null either way, so a second call does nothing.
        if (!requestId.isNullOrEmpty()) {
            LMFireBaseManager.removeRequestValueListener(requestValueListener, requestId!!)
            LMFireBaseManager.setNoDriverAcceptanceValue(requestId!!)
            LMFireBaseManager.acknowledgeCancelation(requestId!!, requestStatusListener)
        }
        requestId = null
    }

    /**
     * This is a method to remove the user listener.
     */
    fun removeUserListener() {
        // Throws through !! when no user id is stored; removeUserValueListener checks for that
        // first.
        LMFireBaseManager.removeUserListener(userListener!!, LMPreference.getUserId(homeActivity)!!)
    }

    /**
     * This is a method to remove current trip id listener.
     */
    fun removeCurrentTripIDListener() {
        LMFireBaseManager.removeCurrentTripIDListener(currentTripListener, LMPreference.getUserId(homeActivity).toString())
    }

    /**
     * This is a method  to removeListener.
     */

    fun removeListener() {
        // The location listener is detached only if setDriversLocationListener stored ids; the
        // current-trip listener is detached in every case.
        if (!driverIds.isNullOrEmpty()) {
            LMFireBaseManager.removeDriverLocationListener(driverLocationListener, driverIds!!)
        }
        LMFireBaseManager.removeCurrentTripIDListener(currentTripListener, LMPreference.getUserId(homeActivity).toString())
    }

    /**
     * This is a method to remove the trip listener.
     */
    fun removeTripListener() {
        LMFireBaseManager.removeCurrentTripIDListener(currentTripListener, LMPreference.getUserId(homeActivity).toString())
    }

    /**
     * This a method to remove user value listener
     */
    fun removeUserValueListener() {
        if (userListener != null && LMPreference.getUserId(homeActivity) != null)
            LMFireBaseManager.removeUserListener(userListener!!, LMPreference.getUserId(homeActivity)!!)
    }

    /**
     * This is a method to remove all listeners.
     */
    fun removeAllListeners() {
        // User-scoped listeners need a stored user id and request-scoped ones need requestId; the
        // location listener is detached without either.
        if (LMPreference.getUserId(homeActivity) != null) {
            LMFireBaseManager.removeUserListener(userListener!!, LMPreference.getUserId(homeActivity)!!)
            LMFireBaseManager.removeCurrentTripIDListener(currentTripListener, LMPreference.getUserId(homeActivity).toString())
            LMFireBaseManager.removeRequestIdListener(requestIdListener, LMPreference.getUserId(homeActivity).toString())
        }
        if (requestId != null) {
            LMFireBaseManager.removeRequestValueListener(requestValueListener, requestId!!)
            LMFireBaseManager.removeRequestStatusListener(requestStatusListener, requestId!!)
        }
        LMFireBaseManager.removeDriverLocationListener(driverLocationListener)
    }

    /**
     * This is a method to set is auto pickup.
     *
     * @param isAutoPickUp Boolean value
     */
    fun setIsAutoPick(isAutoPickUp: Boolean) {

    }

    /**
     * This is a method to update location details.
     */
    fun updateLocationDetailsAndChangeStatus(pickUp: LMLocation, dropOff: LMLocation) {
        val routeInfo = LMRouteInfo()
        routeInfo.pickUp = pickUp
        // A drop-off whose name matches the add_destination string, ignoring case, is sent as no
        // drop-off.
        if(homeActivity.resources.getString(R.string.add_destination).equals(dropOff.name, true)){
            routeInfo.dropOff = null
        }else{
            routeInfo.dropOff = dropOff
        }

        // Via points are always sent as an empty list.
        routeInfo.vias = ArrayList()
        homeActivity.setLocationDataToFirebase(routeInfo)
    }

    /**
     * This is an interface to notify the changes in given Data's.
     */
    interface RequestFirbaseUpdateListener {
        /**
         * This method is handle request rejected by driver
         */
        fun requestRejectedByDriver()

        /**
         * This method is handle particular drivers notification.
         */
        fun noAcceptDrivers(noAcceptDrivers: List<DriverDetails>)

        /**
         * This method is handle current drivers notification.
         */
        fun currentDriver(driverId: String)

        /**
         * This method is handle current trip ids' tracking.
         */
        fun showAcceptedScreen(currentTripId: String)

        /**
         * This method is handle nearby drivers notification.
         */
        fun nearByDetails(orderBy: String, nearByDrivers: List<LMDriver>, routeInfo: LMRouteInfo?)

        /**
         * This method is handle no driver found notification.
         */
        fun noDriverFound()

        /**
         * This method is handle payment failure notification.
         */
        fun paymentFailure()

        /**
         * This method is handle rejected drivers notification.
         */
        fun rejectAllDrivers()
    }
}
