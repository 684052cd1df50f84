/*
 * Models the JSON reply of a nearby-driver lookup, which Gson fills into a nullable data object
 * holding a list of LMDriver entries plus ordering and category values. The inner Driver class
 * describes one offer. Each of its fields is bound to the JSON key in its @SerializedName,
 * covering fares, rates, ETA, trip length, vehicle and rating. Driver and Data are inner classes,
 * so each instance carries a reference to an enclosing response object.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMDriver

import java.io.Serializable
import java.util.ArrayList

class LMNearDriverListResponse : LMBaseResponse() {
    /**
     * Null when the reply has no "data" key, so callers must null-check before reaching drivers.
     */
    @Expose
    @SerializedName("data")
    var data: Data? = null

    /**
     * Most fields are nullable, so a key missing from the JSON stays null rather than zero, and a
     * null fare means "not sent", which differs from 0.0.
     */
    inner class Driver : Serializable {

        var isBooked: Boolean = false
        var isRequested: Boolean = false

        /**
         * Read from its own key, separately from eTA (key "ETA", a Double qualified by the eTAUnit
         * text). Nothing here keeps the two in step.
         */
        @Expose
        @SerializedName("ETAinSEC")
        var ETAinSEC: Long? = null

        /**
         * Kept as a String while the other price fields are Doubles, so it must be parsed before
         * any arithmetic.
         */
        @Expose
        @SerializedName("amount")
        var amount: String? = null

        @Expose
        @SerializedName("colorCode")
        var colorCode: String? = null

        @Expose
        @SerializedName("currency")
        var currency: String? = null

        @Expose
        @SerializedName("distance")
        var distance: Double? = null

        @Expose
        @SerializedName("distanceFare")
        var distanceFare: Double? = null

        @Expose
        @SerializedName("distanceRate")
        var distanceRate: Double? = null

        @Expose
        @SerializedName("driverID")
        var driverID: String? = null

        @Expose
        @SerializedName("duration")
        var duration: Double? = null

        /**
         * durationTraffic is a Float and durationTrafficSeconds a Long. Each is read from its own
         * key, and neither is derived from the other.
         */
        @Expose
        @SerializedName("durationTraffic")
        var durationTraffic: Float? = null

        @Expose
        @SerializedName("durationTrafficSeconds")
        var durationTrafficSeconds: Long? = null

        @Expose
        @SerializedName("ETA")
        var eTA: Double? = null

        @Expose
        @SerializedName("ETAUnit")
        var eTAUnit: String? = null

        @Expose
        @SerializedName("freeWaitingTime")
        var freeWaitingTime: Double? = null

        @Expose
        @SerializedName("image")
        var image: String? = null

        /**
         * An Int, not a Boolean. A JSON true or false under this key makes Gson fail to parse the
         * whole reply.
         */
        @Expose
        @SerializedName("isTaxi")
        var isTaxi: Int? = null

        @Expose
        @SerializedName("level")
        var level: Int? = null

        @Expose
        @SerializedName("maximumPrice")
        var maximumPrice: Double? = null

        @Expose
        @SerializedName("minimumFare")
        var minimumFare: Double? = null

        @Expose
        @SerializedName("minimumPrice")
        var minimumPrice: Double? = null

        @Expose
        @SerializedName("optionsValid")
        var optionsValid: Boolean? = null

        /**
         * Gson matches this name as one literal key containing a dot. It does not look inside a
         * nested "vehicle" object, and the same applies to the two vehicle.* ids below.
         */
        @Expose
        @SerializedName("vehicle.plateNumber")
        var plateNumber: String? = null

        @Expose
        @SerializedName("rating")
        var rating: Double? = null

        @Expose
        @SerializedName("startFare")
        var startFare: Double? = null

        @Expose
        @SerializedName("timeInTraffic")
        var timeInTraffic: Double? = null

        @Expose
        @SerializedName("timeInTrafficFare")
        var timeInTrafficFare: Double? = null

        @Expose
        @SerializedName("timeInTrafficRate")
        var timeInTrafficRate: Double? = null

        @Expose
        @SerializedName("totalEstimatedPrice")
        var totalEstimatedPrice: Double? = null

        @Expose
        @SerializedName("tripDistance")
        var tripDistance: Double? = null

        @Expose
        @SerializedName("tripDuration")
        var tripDuration: Long? = null

        @Expose
        @SerializedName("vehicleImage")
        var vehicleImage: String? = null

        @Expose
        @SerializedName("vehicleMakeName")
        var vehicleMakeName: String? = null

        @Expose
        @SerializedName("vehicleModelName")
        var vehicleModelName: String? = null

        @Expose
        @SerializedName("vehicleName")
        var vehicleName: String? = null

        @Expose
        @SerializedName("vehicle.vehicleMakeId")
        var vehicleVehicleMakeId: Double? = null

        @Expose
        @SerializedName("vehicle.vehicleModelId")
        var vehicleVehicleModelId: Double? = null

        @Expose
        @SerializedName("waitingRate")
        var waitingRate: Double? = null

        /**
         * Unannotated counter that starts at 0 and is never filled from the JSON under expose-only
         * parsing.
         */
        var blockedCount = 0

        /**
         * Non-nullable, so on the JVM it is a primitive boolean. A missing or null key leaves it
         * false.
         */
        @Expose
        @SerializedName("wifiEnabled")
        var wifiEnabled: Boolean = false

        @Expose
        @SerializedName("zoneVehicleTypeId")
        var zoneVehicleTypeId: Int? = null

        /**
         * Starts as false, but an explicit JSON null replaces it with null, so readers must still
         * handle null. The same holds for vehicleYear and its 0.
         */
        @Expose
        @SerializedName("isTopDriver")
        var isTopDriver: Boolean? = false

        @Expose
        @SerializedName("vehicleYear")
        var vehicleYear: Int? = 0
    }

    inner class Data : Serializable {

        var currency: String? = null
        var amount: String? = "0.00"

        @Expose
        @SerializedName("cassandraId")
        var cassandraId: String? = null

        /**
         * Holds LMDriver objects, not the Driver class above. An empty JSON array gives an empty
         * list, while a missing key gives null.
         */
        @Expose
        @SerializedName("drivers")
        var drivers: ArrayList<LMDriver>? = null

        /**
         * Stored exactly as sent; nothing here reorders drivers by it.
         */
        @Expose
        @SerializedName("orderBy")
        var orderBy: String? = null

        @Expose
        @SerializedName("vehicleCategoryId")
        var vehicleCategoryId: Int? = null
    }
}
