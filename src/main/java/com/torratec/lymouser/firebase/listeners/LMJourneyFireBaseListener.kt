/*
 * Watches one trip record and its driver's live position in the Firebase Realtime Database and
 * turns each change into callbacks for the hosting trip screen. setTripListener attaches
 * tripListener to the trip. Each trip snapshot is parsed key by key, and when driverDetails
 * arrives the driver-location listener is re-attached to that driver's id. handleTripStatus moves
 * the screen forward only when the status number rises, while driverLocationEventListener creates
 * and animates the car marker and asks for ETAs. The callback, map and views must be supplied
 * through the setters before snapshots arrive, because those fields are dereferenced with !!.
 */
package com.torratec.lymouser.firebase.listeners

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMChangeDestinationRequestDetails
import com.torratec.lymouser.models.LMCost
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.models.LMTripReceipt
import com.torratec.lymouser.utils.CarMotion
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import java.util.Calendar

/**
 * The context must be an activity: the finishing paths cast it to LMTripActivity or
 * FragmentActivity to call finish, and endTrip starts the next activity from it.
 */
class LMJourneyFireBaseListener(activityContext: Context) {
    private val context: Context = activityContext
    /**
     * Set through setListener; most call sites use !!, so it must be set before any trip or driver
     * snapshot is delivered.
     */
    private var firbaseUpdateListener: FirbaseUpdateListner? = null
    /**
     * Set through setViews; any rise to a status other than 4 hides this view and shows
     * requestingLayout.
     */
    private var progressTrip: TextView? = null
    private var requestingLayout: RelativeLayout? = null
    /**
     * Highest status handled so far. It starts at 0, so the first status of 1 or more counts as a
     * rise, and handleTripStatus only ever raises it. The driver-location listener branches on it.
     */
    var currentTripStatus = 0
    /**
     * Parsed from the trip's driverDetails JSON string. Its id keys the driver-location listener,
     * so a null id throws at the !! uses.
     */
    var driverDetails: DriverDetails? = null
    /**
     * Parsed only from the first routeInfo child seen; later values are ignored while this is
     * non-null. Status 3 and the status 4 end path need it.
     */
    private var routeInfo: LMRouteInfo? = null
    /**
     * Read from the startedOn child and passed to the ride-complete screen; it keeps its last
     * value across snapshots.
     */
    private var startedOn: Long = 0
    /**
     * Trip receipt. endTrip does nothing beyond removing listeners while this is null.
     */
    private var lmReceipt: LMTripReceipt? = null
    /**
     * Held so that driverCancel can receive the fare. Within one snapshot it is current only if
     * cancelFareDetails is visited before cancelStatus; otherwise the value from an earlier
     * snapshot, or null, is sent.
     */
    private var cancelFareDetails: LMCost? = null
    private var endedOn: Long = 0
    /**
     * Created on the first driver position. carMotion wraps it, so a non-null carMotion means the
     * marker already exists.
     */
    private var carMarker: Marker? = null
    private var carMotion: CarMotion? = null
    var requestId: String? = null
    /**
     * Stored by setTripListener; on reaching status 1 the driver id is saved to preferences only
     * when this is true.
     */
    private var isFromBackground = false
    private var lastLatLng: LatLng? = null
    private var map: GoogleMap? = null
    /**
     * Makes sure the driver-to-pickup route is drawn once. While status is 1, the marker is
     * animated only after this is set.
     */
    private var routeDrawn = false
    /**
     * Passed to CarMotion.updateLocation on every animated driver update.
     */
    private var mapZoomLevel = 0f

    /**
     * Starts empty. setTripListener attaches only for a non-empty id, while the removal paths
     * check only for null.
     */
    var currentTripId: String? = ""

    /**
     * SETUP LISTENERS AND OBSERVERS
     */
    private var tripListener: ValueEventListener = object : ValueEventListener {
        // Parses one whole trip snapshot. Locals gather arrivedOn, acceptedOn, startedAt, status
        // and location for this pass only, while other fields are stored on the instance and
        // persist. A null value for most keys returns at once, which also skips handleTripStatus
        // for that snapshot.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Reset on each pass. It reaches setRouteInfo only if isPreferredPickUp is visited
            // before routeInfo in the same snapshot.
            var isPreferredPickup = false
            var arrivedOn: Long? = null
            var acceptedOn: Long? = null
            var startedAt: Long = 0
            // Stays 0 when the snapshot has no status child. With currentTripStatus at 0,
            // handleTripStatus(0) passes 0 <= 0 and only calls sendImageToGlide; once
            // currentTripStatus is above 0 it does nothing.
            var tripStatus: Long = 0
            var _location: LMLocation? = null
            for (childDataSnapshot in dataSnapshot.children) {
                if (childDataSnapshot.key != null) {
                    val gson = Gson()
                    if (childDataSnapshot.key == "driverDetails") {
                        // A null driverDetails ends the whole callback, not just this key.
                        if (childDataSnapshot.value == null) return
                        // The value must be a JSON string; any other type makes the cast throw.
                        driverDetails = gson.fromJson(
                            childDataSnapshot.value as String,
                            DriverDetails::class.java
                        )
                        if (driverDetails != null) {
                            // Removing before adding keeps a driverDetails value that repeats in
                            // later snapshots from registering the same listener twice.
                            LMFireBaseManager.removeDriverLocationListener(
                                driverLocationEventListener,
                                driverDetails!!.id!!
                            )
                            LMFireBaseManager.setDriverLocationListener(
                                driverLocationEventListener,
                                driverDetails!!.id!!
                            )
                        }
                        LMLog.instaBugLogger("driverDetails= " + childDataSnapshot.value as String)
                        continue
                    } else if (childDataSnapshot.key == "arrivedOn") {
                        if (childDataSnapshot.value == null) return
                        // Realtime Database returns whole numbers as Long, hence the cast.
                        arrivedOn = childDataSnapshot.value as Long
                        continue
                    } else if (childDataSnapshot.key == "acceptedOn") {
                        if (childDataSnapshot.value == null) return
                        acceptedOn = childDataSnapshot.value as Long
                        continue
                    } else if (childDataSnapshot.key == "status") {
                        if (childDataSnapshot.value == null) return
                        tripStatus = childDataSnapshot.value as Long
                        // Saved and reported for every snapshot, even when handleTripStatus later
                        // ignores the value because it is not higher than the current one.
                        LMPreference.setCurrentTripStatus(context, tripStatus)
                        if (firbaseUpdateListener != null) {
                            firbaseUpdateListener!!.currentTripStatus(tripStatus.toInt())
                        }
                        continue
                    } else if (childDataSnapshot.key == "cancelFareDetails") {
                        val `object` = childDataSnapshot.getValue(
                            String::class.java
                        )
                        // When the child holds no string, getValue gives null and Gson returns
                        // null for null input, which clears the stored fare.
                        cancelFareDetails = gson.fromJson(`object`, LMCost::class.java)

                    } else if (childDataSnapshot.key == "cancelStatus") {
                        // getValue gives null when the value is absent. Codes other than 100 and
                        // 101 are ignored.
                        val cancelStatus = childDataSnapshot.getValue(
                            Int::class.java
                        )
                        if (cancelStatus != null && cancelStatus == 101) {
                            //Driver cancelled the request
                            firbaseUpdateListener!!.driverCancel(cancelFareDetails, currentTripId)
                            // Detaching does not stop this pass: the remaining children are still
                            // read and handleTripStatus still runs for this snapshot.
                            removeListeners()

                        } else if (cancelStatus != null && cancelStatus == 100) {
                            //User cancelled the ride
                            firbaseUpdateListener!!.finishActivity(false)
                            removeListeners()
                        }
                    } else if (childDataSnapshot.key == "isPreferredPickUp") {
                        // Cast directly; a non-Boolean value throws.
                        isPreferredPickup = childDataSnapshot.value as Boolean
                    } else if (childDataSnapshot.key == "routeInfo") {
                        // Guarded so that setRouteInfo fires once per instance, for the first
                        // route received.
                        if (routeInfo == null) {
                            if (childDataSnapshot.value == null) return
                            routeInfo = gson.fromJson(
                                childDataSnapshot.value as String,
                                LMRouteInfo::class.java
                            )
                            firbaseUpdateListener!!.setRouteInfo(routeInfo, isPreferredPickup)
                        }
                    } else if (childDataSnapshot.key == "receiptDetails") {
                        if (childDataSnapshot.value == null) return
                        LMLog.instaBugLogger("receiptDetails= " + childDataSnapshot.value as String)
                        // Stored before handleTripStatus runs, so a snapshot that carries both the
                        // receipt and status 4 can end the trip in the same pass.
                        lmReceipt = gson.fromJson(
                            childDataSnapshot.value as String,
                            LMTripReceipt::class.java
                        )

                    } else if (childDataSnapshot.key == "startedAt") {
                        if (childDataSnapshot.value == null) return
                        // startedAt is local and goes only to showTripStartedView, unlike
                        // startedOn and endedOn, which are kept for the receipt screen.
                        startedAt = childDataSnapshot.value as Long
                    } else if (childDataSnapshot.key == "startedOn") {
                        if (childDataSnapshot.value == null) return
                        startedOn = childDataSnapshot.value as Long
                    } else if (childDataSnapshot.key == "endedOn") {
                        if (childDataSnapshot.value == null) return
                        endedOn = childDataSnapshot.value as Long
                    } else if (childDataSnapshot.key == "changedDestinationRequestDetails" && childDataSnapshot.value != null
                    ) {
                        // The safe cast skips a non-string value instead of throwing.
                        val destReq =
                            childDataSnapshot.value as? String
                        if (destReq != null) {
                            val details =
                                Gson().fromJson(destReq, LMChangeDestinationRequestDetails::class.java)
                            if (firbaseUpdateListener != null) {
                                // Fires for every snapshot that contains this child, not only when
                                // its content changes.
                                firbaseUpdateListener!!.changedDestination(details)
                            }
                        }
                    } else if (childDataSnapshot.key == "_location") {
                        if (childDataSnapshot.value == null) return
                        _location = gson.fromJson(
                            childDataSnapshot.value as String,
                            LMLocation::class.java
                        )
                        // Sent as soon as the child is read, before handleTripStatus runs for this
                        // snapshot.
                        firbaseUpdateListener!!.updateEtaTotal(_location)
                    }
                }
            }
            // Runs after the loop so that every field of the snapshot has been read first.
            handleTripStatus(
                tripStatus.toInt(),
                arrivedOn,
                startedAt,
                _location,
                routeInfo,
                acceptedOn
            )
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    private var driverLocationEventListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing driver node is ignored, but a present node must have both coordinates or
            // the !! throws.
            val location = dataSnapshot.getValue(LMLocation::class.java) ?: return
            val currentLatLng = LatLng(location.latitude!!, location.longitude!!)
            if (carMotion != null) {
                // The marker already exists here. Status 1 asks for the pickup ETA and animates
                // only once the pickup route is drawn; status 3 asks for the drop-off ETA,
                // animates and updates the total ETA. Any other status leaves the marker where it
                // is.
                when (currentTripStatus) {
                    1 -> {
                        val pickupLatLng = LMLocation()
                        pickupLatLng.latitude = currentLatLng.latitude
                        pickupLatLng.longitude = currentLatLng.longitude
                        firbaseUpdateListener!!.findEtaPickUp(currentLatLng)
                        if (routeDrawn) {
                            carMotion!!.updateLocation(location, map, mapZoomLevel, currentTripStatus)
                        }
                    }
                    3 -> {
                        firbaseUpdateListener!!.findEtaDropOff(currentLatLng)
                        carMotion!!.updateLocation(location, map, mapZoomLevel, currentTripStatus)
                        firbaseUpdateListener!!.updateEtaTotal(location)
                    }
                }
            } else {
                // The first driver position creates the marker, so setMap must have been called
                // before this.
                val icon = BitmapDescriptorFactory.fromResource(R.drawable.car_map)
                carMarker = map!!.addMarker(
                    MarkerOptions()
                        .position(currentLatLng)
                        .icon(icon)
                )
                carMotion = CarMotion(carMarker!!)
                if (currentTripStatus == 1) {
                    val pickupLatLng = LMLocation()
                    pickupLatLng.latitude = currentLatLng.latitude
                    pickupLatLng.longitude = currentLatLng.longitude
                    // Draws the route from the driver's position to the rider's pickup. dropOff is
                    // the same object as routeInfo.pickUp, so the icon set here also changes the
                    // icon held in routeInfo, and routeInfo must already be parsed.
                    if (!routeDrawn) {
                        routeDrawn = true
                        val routeData = LMRouteInfo()
                        routeData.pickUp = pickupLatLng
                        routeData.dropOff = routeInfo!!.pickUp
                        routeData.dropOff!!.markerIcon = R.drawable.pickup_field_pin
                        firbaseUpdateListener!!.drawRoute(routeData, true, currentTripStatus, location)
                        firbaseUpdateListener!!.updateEtaTotal(location)
                    }
                    firbaseUpdateListener!!.findEtaPickUp(currentLatLng)
                } else if (currentTripStatus == 3) {

                }
            }
            // Runs for every position, whether the marker was created or moved.
            trackLocation(currentLatLng)
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Advances the screen only for a higher status. An equal status re-sends only the image
     * request, except for 4 and 5, which repeat the end or finish path. Example: current 1 and
     * snapshot 3 gives 1 < 3, so details are re-sent, views toggled, current becomes 3, the
     * started view shown and the route drawn. A later snapshot with 2 fails 3 <= 2 and does
     * nothing.
     */
    fun handleTripStatus(
        tripStatus: Int,
        arrivedOn: Long?,
        startedAt: Long,
        location: LMLocation?,
        routeInfo: LMRouteInfo?,
        acceptedOn: Long?
    ) {
        // A lower status from an older or reordered snapshot is dropped completely.
        if (this@LMJourneyFireBaseListener.currentTripStatus <= tripStatus) {
            firbaseUpdateListener!!.sendImageToGlide()
            if (this@LMJourneyFireBaseListener.currentTripStatus < tripStatus) {
                if (driverDetails != null) {
                    firbaseUpdateListener!!.setDriverDetails(driverDetails!!)
                }
                //Show ride is being requested view
                if (4 != tripStatus) {
                    progressTrip!!.visibility = View.GONE
                    requestingLayout!!.visibility = View.VISIBLE
                }
                // Updated before the when, so drawRoute at status 3 already receives the new
                // value.
                this@LMJourneyFireBaseListener.currentTripStatus = tripStatus
                when (tripStatus) {
                    1 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 1 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        // Saved only on a resumed trip; status 2 and 3 below save it only when
                        // none is stored yet.
                        if (driverDetails != null && isFromBackground && driverDetails!!.id != null) {
                            LMLog.logError("TripActivity", "Driver id set")
                            LMPreference.setDriverId(context, driverDetails!!.id)
                        }
                        firbaseUpdateListener!!.showAcceptedScreen(routeInfo, acceptedOn)
                    }
                    2 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 2 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        if (driverDetails != null) {
                            firbaseUpdateListener!!.setDriverDetails(driverDetails!!)
                            if (LMPreference.getDriverId(context) == null)
                                LMPreference.setDriverId(context, driverDetails!!.id)
                        }
                        firbaseUpdateListener!!.showArrivedScreen(arrivedOn)
                    }
                    3 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 3 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        if (driverDetails != null) {
                            firbaseUpdateListener!!.setDriverDetails(driverDetails!!)
                            if (LMPreference.getDriverId(context) == null)
                                LMPreference.setDriverId(context, driverDetails!!.id)
                        }
                        firbaseUpdateListener!!.showTripStartedView(startedAt)
                        // Reads the field rather than the parameter; both route points must exist.
                        // It resets the pickup icon that the driver-route drawing also changed,
                        // then draws the full pickup-to-drop-off route.
                        this.routeInfo!!.dropOff!!.markerIcon = R.drawable.dropoff_icon_trip
                        this.routeInfo!!.pickUp!!.markerIcon = R.drawable.pickup_field_pin
                        firbaseUpdateListener!!.drawRoute(this.routeInfo, false, this.currentTripStatus, location)
                    }
                    4 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 4 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        // If the receipt or route is not known yet, nothing happens now; a later
                        // snapshot still at 4 reaches the equal-status branch below and tries
                        // again.
                        if (lmReceipt != null && this.routeInfo != null) {
                            endTrip()
                            LMPreference.setDriverId(context, null)
                        }
                    }
                    5 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 5 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        // Statuses 5 and 6 only log and clear the stored driver id.
                        LMPreference.setDriverId(context, null)
                    }
                    6 -> {
                        LMLog.instaBugLogger(
                            "Trip status= 6 and time= " + LMUtils.getForMattedDate(
                                context,
                                Calendar.getInstance().timeInMillis,
                                "HH:mm:ss a"
                            )
                        )
                        LMPreference.setDriverId(context, null)
                    }
                }
            } else if (4 == tripStatus) {
                LMLog.instaBugLogger(
                    "Called the trip activity finish on resume, trip ended"
                )
                if (lmReceipt != null && this.routeInfo != null) {
                    endTrip()
                    LMPreference.setDriverId(context, null)
                }
            } else if (5 == tripStatus) {
                LMLog.instaBugLogger(
                    "Called the trip activity finish on resume, trip finished"
                )
                // Closes the container activity if it is the one in front, then sets the global
                // flag so endTrip will not run again, then closes the screen that owns this
                // listener.
                val activity = getActivity()
                if (activity is LMContainerActivity) {
                    activity.finish()
                }
                LMConstants.isFinishActivityCalled = true
                if (context is LMTripActivity) {
                    (context as LMTripActivity).finish()
                } else {
                    (context as FragmentActivity).finish()
                }
            }
        }
    }

    /**
     * Finds the activity that is not paused by reading ActivityThread's internal activity records.
     */
    fun getActivity(): Activity? {
        // Reads the private mActivities map of ActivityThread by reflection and returns the first
        // record, in map order, whose paused flag is false, or null if all are paused. Nothing
        // here catches errors, so a missing field throws NoSuchFieldException to the caller.
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val activityThread = activityThreadClass.getMethod("currentActivityThread")
            .invoke(null)
        val activitiesField = activityThreadClass.getDeclaredField("mActivities")
        activitiesField.isAccessible = true
        val activities = activitiesField[activityThread] as Map<Any, Any>
        for (activityRecord in activities.values) {
            val activityRecordClass: Class<*> = activityRecord.javaClass
            val pausedField = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true
            if (!pausedField.getBoolean(activityRecord)) {
                val activityField = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                return activityField[activityRecord] as Activity
            }
        }
        return null
    }

    /**
     * REMOVE ALL LISTENERS
     */
    fun removeAllListeners() {
        // Also detaches the driver-location listener keyed by the driver's id, which
        // removeListeners does not pass.
        removeListeners()
        if (driverDetails != null) {
            LMFireBaseManager.removeDriverLocationListener(
                driverLocationEventListener,
                driverDetails!!.id!!
            )
        }
    }

    /**
     * REMOVE ALL TRIP LISTENERS
     */
    fun removeListeners() {
        // Called from endTrip and the cancel paths so that no further snapshots are delivered to
        // this instance.
        LMFireBaseManager.removeDriverLocationListener(driverLocationEventListener)
        if (currentTripId != null) {
            LMFireBaseManager.removeTripListener(tripListener, currentTripId!!)
        }
    }

    /**
     * Detaches only the trip listener and leaves driver tracking attached.
     */
    fun removeTripListener() {
        if (currentTripId != null) {
            LMFireBaseManager.removeTripListener(tripListener, currentTripId!!)
        }
    }

    fun setListener(updateListener: FirbaseUpdateListner) {
        this.firbaseUpdateListener = updateListener
    }

    fun setMap(googleMap: GoogleMap) {
        map = googleMap
    }

    fun setViews(progressTrip: TextView, requestingLayout: RelativeLayout) {
        this.progressTrip = progressTrip
        this.requestingLayout = requestingLayout
    }

    fun setZoomLevel(zoomLevel: Float) {
        mapZoomLevel = zoomLevel
    }

    /**
     * Listeners are removed first. Then, only with a receipt and while the global flag is unset,
     * it reports the count, closes the container and this screen, and opens the container on
     * fragment 7 with the trip data. This class never clears the flag.
     */
    fun endTrip() {
        removeListeners()
        if (lmReceipt != null) {
            if (LMConstants.isFinishActivityCalled) return
            firbaseUpdateListener!!.sendGoogleCount()
            val activity = getActivity()
            if (activity is LMContainerActivity) {
                activity.finish()
            }
            LMConstants.isFinishActivityCalled = true
            if (context is LMTripActivity) {
                (context as LMTripActivity).finish()
            } else {
                (context as FragmentActivity).finish()
            }
            LMLog.instaBugLogger("Chat activity finished. Called the trip activity finish")
            val intent = Intent(context, LMContainerActivity::class.java)
            // REORDER_TO_FRONT brings an existing container activity in the task to the front
            // instead of stacking a second one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("FRAGMENT_ID", 7)
            intent.putExtra("FRAGMENT_NAME", context.resources.getString(R.string.ride_complete))
            // These putExtra overloads compile only if the models are Parcelable or Serializable.
            intent.putExtra("DRIVER_DETAILS", driverDetails)
            intent.putExtra("STARTED_ON", startedOn)
            intent.putExtra("ENDED_ON", endedOn)
            intent.putExtra("RECEIPT_DETAILS", lmReceipt)
            intent.putExtra("ROUTE_INFO", routeInfo)
            intent.putExtra("TRIP_ID", currentTripId)
            context.startActivity(intent)
        }
    }

    /**
     * Keeps the first driver position seen; for later positions it computes the straight-line
     * distance in meters from that first point and returns early above 500.
     */
    fun trackLocation(lastLatLng: LatLng) {
        if (this.lastLatLng == null) {
            this.lastLatLng = lastLatLng
            if (currentTripStatus == 3) {
            }
        } else {
            val lastLoc = Location("locationA")
            lastLoc.latitude = this.lastLatLng!!.latitude
            lastLoc.longitude = this.lastLatLng!!.longitude
            val curLoc = Location("locationA")
            curLoc.latitude = lastLatLng.latitude
            curLoc.longitude = lastLatLng.longitude
            val distance = lastLoc.distanceTo(curLoc).toDouble()
            if (distance > 500) {
                return
            }
        }
    }

    /**
     * Call setListener first, or setTripId never reaches the screen. An empty id records the
     * identity and flag but attaches nothing.
     */
    fun setTripListener(currentTripId: String, isFromBackground: Boolean) {
        val app = LMApplication.instance
        app?.setTripIdentity("tripId", currentTripId)
        this.currentTripId = currentTripId
        if (firbaseUpdateListener != null) firbaseUpdateListener?.setTripId(currentTripId)
        this.isFromBackground = isFromBackground
        if (this.currentTripId != null && this.currentTripId!!.isNotEmpty()) {
            LMFireBaseManager.setTripListener(tripListener, this.currentTripId!!)
        }
    }

    /**
     * Callbacks the hosting screen implements; every map and view change other than the car marker
     * and the two views from setViews goes through these.
     */
    interface FirbaseUpdateListner {
        fun setDriverDetails(driverDetails: DriverDetails)
        fun sendImageToGlide()
        fun drawRoute(
            routeData: LMRouteInfo?,
            isPickUp: Boolean,
            currentTripStatus: Int,
            driverLocation: LMLocation?
        )
        fun driverCancel(cancelFare: LMCost?, currentTripId: String?)
        fun currentTripStatus(tripStatus: Int)
        fun showAcceptedScreen(routeInfo: LMRouteInfo?, acceptedOn: Long?)
        fun setTripStatus(tripStatus: Int?)
        /**
         * The default lets callers omit the preferred-pickup flag; this class always passes it.
         */
        fun setRouteInfo(routeInfo: LMRouteInfo?, preferredPickUp: Boolean = false)
        fun showArrivedScreen(arrivedOn: Long?)
        fun showTripStartedView(startedAt: Long)
        fun findEtaPickUp(location: LatLng?)
        fun findEtaDropOff(location: LatLng?)
        fun finishActivity(isDriverCancelled: Boolean)
        fun changedDestination(changedDestinationRequestDetails: LMChangeDestinationRequestDetails)
        fun updateEtaTotal(location: LMLocation?)
        fun sendGoogleCount()
        fun setTripId(currentTripId: String?)
    }
}
