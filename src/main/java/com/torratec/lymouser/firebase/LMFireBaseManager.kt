/*
 * Wraps the Realtime Database paths used here. The set* methods attach lasting value listeners to
 * user, request, trip, tripETAs, _location and userSession nodes, and each remove* method detaches
 * from the same path, so a caller must pass the same listener and id to both. One-shot methods
 * read a parent node once and write a flag only if the child exists, while others write straight
 * away. Writes chain completion listeners: the routeInfo write triggers RouteStatusListener, and
 * the heartbeat write triggers HeartBeatCompleteListener. connectToFirebase turns the connection
 * off and back on after a delay.
 */
package com.torratec.lymouser.firebase

import android.content.Context
import android.os.Handler
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.gson.GsonBuilder
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.models.LMUserLocation
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import java.util.Calendar

object LMFireBaseManager {
    /**
     * Builds a new root reference from the shared default database instance on every access;
     * nothing is cached here.
     */
    val ref: DatabaseReference
        get() {
            val database = FirebaseDatabase.getInstance()
            return database.reference
        }

    /**
     * Reads the whole request node once, only to test whether requestId is present. If it is, the
     * method sets userCancellationAcceptance to 1, and only after that write completes,
     * successfully or not, it detaches valueEventListener from the allDriversRejected path. When
     * the request is absent or the read is cancelled, nothing is written and the listener stays
     * attached.
     */
    fun acknowledgeCancelation(requestId: String, valueEventListener: ValueEventListener) {
        val db = FirebaseDatabase.getInstance()
        val ref: Query = db.reference.child("request")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.hasChild(requestId)) {
                    val db = FirebaseDatabase.getInstance()
                    db.reference.child("request").child(requestId).child("userCancellationAcceptance").setValue(1).addOnCompleteListener {
                        removeRequestStatusListener(valueEventListener, requestId)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Treats a user as online only when a child named userId exists under user, and a cancelled
     * read reports offline. A null userId returns without calling either callback, so the caller
     * gets no answer in that case.
     */
    fun checkUserOnline(userId: String?, routeInfo: LMRouteInfo, onlineListener: LMUserOnline) {
        userId?.let {
            val db = FirebaseDatabase.getInstance()
            val ref: Query = db.reference.child("user")
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.hasChild(userId)) {
                        onlineListener.userOnline(routeInfo)
                    } else {
                        onlineListener.userOffline(routeInfo)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    onlineListener.userOffline(routeInfo)
                }
            })
        }
    }

    /**
     * Forces a reconnect: it goes offline now and posts GoOnlineRunnable to come back online 500
     * ms later. Handler() binds to the calling thread's Looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    fun connectToFirebase() {
        FirebaseDatabase.getInstance().goOffline()
        LMLog.log("Connected Time", "goOffline")
        val handler = Handler()
        handler.postDelayed(GoOnlineRunnable, 500)
    }

    /**
     * Each remove* method must target exactly the path its set* counterpart used, or Firebase
     * leaves the listener attached; this one mirrors setCashToCardChangeStatusListener.
     */
    fun removeCashToCardChangeStatusListener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("trip").child(tripId).child("cashToCardChangeStatus").removeEventListener(valueEventListener)
    }

    fun removeCurrentTripIDListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("user").child(userId).child("currentTrip").removeEventListener(valueEventListener)
    }

    /**
     * Detaches from the whole _location node, matching setDriversLocationListener rather than the
     * per-driver overload below.
     */
    fun removeDriverLocationListener(valueEventListener: ValueEventListener) {
        ref.child("_location").removeEventListener(valueEventListener)
    }

    /**
     * Mirrors setDriverLocationListener for a single driverId.
     */
    fun removeDriverLocationListener(valueEventListener: ValueEventListener, driverId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("_location").child(driverId).removeEventListener(valueEventListener)
    }

    fun removeRequestIdListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("user").child(userId).child("request").removeEventListener(valueEventListener)
    }

    fun removeRequestStatusListener(valueEventListener: ValueEventListener, requestId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("request").child(requestId).child("allDriversRejected").removeEventListener(valueEventListener)
    }

    fun removeRequestValueListener(valueEventListener: ValueEventListener, requestId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("request").child(requestId).removeEventListener(valueEventListener)
    }

    /**
     * The counterpart of setTripEtaListener on tripETAs/tripId.
     */
    fun removeTripEtaistener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("tripETAs").child(tripId).removeEventListener(valueEventListener)
    }

    fun removeTripListener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("trip").child(tripId).removeEventListener(valueEventListener)
    }

    fun removeUserListener(valueEventListener: ValueEventListener, userId: String) {
        ref.child("user").child(userId).removeEventListener(valueEventListener)
    }

    fun removeUserSessionListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("userSession").child(userId).removeEventListener(valueEventListener)
    }

    /**
     * Listeners added by set* methods fire once with the current value and then on every change,
     * until the matching remove* call.
     */
    fun setCashToCardChangeStatusListener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("trip").child(tripId).child("cashToCardChangeStatus").addValueEventListener(valueEventListener)
    }

    fun setCurrentTripIDListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("user").child(userId).child("currentTrip").addValueEventListener(valueEventListener)
    }

    fun setDriverLocationListener(valueEventListener: ValueEventListener, driverId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("_location").child(driverId).addValueEventListener(valueEventListener)
    }

    /**
     * Attaches to the entire _location node, so each snapshot holds every child under it. Detach
     * with the one-argument removeDriverLocationListener.
     */
    fun setDriversLocationListener(valueEventListener: ValueEventListener, driverIds: String) {
        ref.child("_location").addValueEventListener(valueEventListener)
    }

    /**
     * The stored value is ServerValue.TIMESTAMP, which the server replaces with its own clock
     * rather than the device time. The device time taken above is only handed to
     * HeartBeatCompleteListener, and a null userId skips the write.
     */
    fun setHeartBeat(userId: String?, context: Context? = null) {
        val c = Calendar.getInstance()
        val todaysDate = c.timeInMillis
        userId?.let {
            ref.child("userHeartbeat").child(userId).setValue(ServerValue.TIMESTAMP).addOnCompleteListener(HeartBeatCompleteListener(todaysDate, context))
        }
    }

    /**
     * Stores routeInfo as a JSON string, with nulls kept as explicit null fields, under
     * user/userId/routeInfo rather than as a structured child tree. Once that write completes,
     * RouteStatusListener sets routeStatus to 1 on the same user node, so routeStatus is always
     * written after routeInfo. Cancellation is only logged.
     */
    fun setLocationDetails(userId: String?, routeInfo: LMRouteInfo) {
        userId?.let {
            val sNulls = GsonBuilder().serializeNulls()
            val firebaseGson = sNulls.create()
            val payload = firebaseGson.toJson(routeInfo)
            val db = FirebaseDatabase.getInstance()
            val ref = db.reference.child("user").child(userId)
            ref.child("routeInfo").setValue(payload).addOnCanceledListener(CancelLogListener).addOnCompleteListener(RouteStatusListener(ref))
        }
    }


    /**
     * Uses the same existence check as acknowledgeCancelation, but it sets
     * allDriversRejectionAcceptance to 1 and detaches no listener.
     */
    fun setNoDriverAcceptanceValue(requestId: String) {
        val db = FirebaseDatabase.getInstance()
        val ref: Query = db.reference.child("request")
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.hasChild(requestId)) {
                    val db = FirebaseDatabase.getInstance()
                    db.reference.child("request").child(requestId).child("allDriversRejectionAcceptance").setValue(1)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Listens to user/userId/request; pairs with removeRequestIdListener.
     */
    fun setRequestIdListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("user").child(userId).child("request").addValueEventListener(valueEventListener)
    }

    /**
     * Watches only the allDriversRejected child; acknowledgeCancelation detaches this listener
     * after its own write.
     */
    fun setRequestStatusListener(valueEventListener: ValueEventListener, requestId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("request").child(requestId).child("allDriversRejected").addValueEventListener(valueEventListener)
    }

    fun setRequestValueListener(valueEventListener: ValueEventListener, requestId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("request").child(requestId).addValueEventListener(valueEventListener)
    }

    /**
     * Writes a server-side timestamp to time; setServerTimeListener reads that node once.
     */
    fun setServerTime() {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("time").setValue(ServerValue.TIMESTAMP)
    }

    /**
     * Uses a single-value read, so valueEventListener fires once and needs no remove call, unlike
     * the other set* methods.
     */
    fun setServerTimeListener(valueEventListener: ValueEventListener) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("time").addListenerForSingleValueEvent(valueEventListener)
    }

    fun setTripEtaListener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("tripETAs").child(tripId).addValueEventListener(valueEventListener)
    }

    fun setTripListener(valueEventListener: ValueEventListener, tripId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("trip").child(tripId).addValueEventListener(valueEventListener)
    }

    /**
     * Listens to the whole user/userId node, so it also fires when setLocationDetails writes
     * routeInfo and routeStatus there.
     */
    fun setUserListener(valueEventListener: ValueEventListener, userId: String) {
        ref.child("user").child(userId).addValueEventListener(valueEventListener)
    }

    /**
     * Writes location to _userLocation/driverId when nothing is stored yet, or when the distance
     * from the stored point is large enough; otherwise the stored point stays. For example, a
     * computed distance of 12000 gives 12 and is written, while 9000 gives 9 and is skipped.
     */
    fun setUserLocation(driverId: String, location: LMUserLocation) {
        val db = FirebaseDatabase.getInstance()
        val ref = db.reference.child("_userLocation").child(driverId)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.value != null) {
                    val location1 = snapshot.getValue(LMUserLocation::class.java)
                    val distanceInMeters = LMUtils.meterDistanceBetweenPoints(location.latitude, location.longitude, location1?.latitude, location1?.longitude)
                    val distane = distanceInMeters / 1000
                    // Only overwrite the stored location once it is at least 10 units (of distance / 1000) away
                    if (distane >= 10) {
                        ref.setValue(location)
                    }
                } else {
                    ref.setValue(location)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled read writes nothing; the error is only logged.
                Log.d("", error.toString())
            }
        })
    }

    fun setUserSessionListener(valueEventListener: ValueEventListener, userId: String) {
        val db = FirebaseDatabase.getInstance()
        db.reference.child("userSession").child(userId).addValueEventListener(valueEventListener)
    }

    /**
     * Unlike acknowledgeCancelation, this writes userCancelAcceptance on the trip without first
     * checking that the trip exists.
     */
    fun userCancelAcceptance(tripId: String) {
        ref.child("trip").child(tripId).child("userCancelAcceptance").setValue(1)
    }
}
