/*
 * Models a route for Gson: pick-up and drop-off points, intermediate stops, and a nested Estimate
 * holding pricing, timing and vehicle data. Gson fills each field from the JSON key named in its
 * @SerializedName. A field whose key is absent keeps its declared default, which is null for every
 * field except ETA.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LMRouteInfo : LMBaseModel() {
    @SerializedName("dropOff")
    @Expose
    var dropOff: LMLocation? = null


    @SerializedName("estimate")
    @Expose
    var estimate: Estimate? = null


    @SerializedName("pickUp")
    @Expose
    var pickUp: LMLocation? = null

    /**
     * Intermediate stops between pickUp and dropOff; when the key is absent this stays null rather
     * than an empty list.
     */
    @SerializedName("vias")
    @Expose
    var vias: ArrayList<LMLocation>? = null

    /**
     * Because Estimate is an inner class, each instance holds a reference to an enclosing
     * LMRouteInfo, so outside code can only create one through an LMRouteInfo instance.
     */
    inner class Estimate : Serializable {
        @Expose
        @SerializedName("basePrice")
        var basePrice: Double? = null

        @Expose
        @SerializedName("tripDuration")
        var tripDuration: Double? = null


        @Expose
        @SerializedName("freeWaitingTime")
        var freeWaitingTime: Long? = null

        @SerializedName("tripDistance")
        @Expose
        var tripDistance: Double? = null

        @SerializedName("waitingRate")
        @Expose
        var waitingRate: Double? = null


        /**
         * Typed as String while the other prices are Double; amount below is also a String.
         */
        @SerializedName("totalEstimatedPrice")
        @Expose
        var totalEstimatedPrice: String? = null

        @SerializedName("pricePerKm")
        @Expose
        var pricePerKm: Double? = null

        @SerializedName("totalPrice")
        @Expose
        var totalPrice: Double? = null

        @SerializedName("amount")
        @Expose
        var amount: String? = null

        @SerializedName("currency")
        @Expose
        var currency: String? = null

        @SerializedName("vehicleName")
        @Expose
        var vehicleName: String? = null

        @SerializedName("rating")
        @Expose
        var rating: Double? = null

        @SerializedName("level")
        @Expose
        var level: Int? = null

        @SerializedName("isTaxi")
        @Expose
        var isTaxi: Int? = null

        @SerializedName("maximumPrice")
        @Expose
        var maximumPrice: Double? = null

        @SerializedName("vehicleImage")
        @Expose
        var vehicleImage: String? = null

        @SerializedName("waitingCharge")
        @Expose
        var waitingCharge: Double? = null

        @SerializedName("minPrice")
        @Expose
        var minPrice: Double? = null

        @SerializedName("colorCode")
        @Expose
        var colorCode: String? = null

        @SerializedName("pricePerMinute")
        @Expose
        var pricePerMinute: Double? = null

        @SerializedName("driverID")
        @Expose
        var driverID: String? = null

        /**
         * Non-null with a 0.0 default, so a missing ETA key reads as 0.0 and cannot be told apart
         * from a real zero.
         */
        @SerializedName("ETA")
        @Expose
        var eTA: Double = 0.0

        /**
         * Read from its own key, separately from minPrice; nothing here relates the two values.
         */
        @SerializedName("minimumPrice")
        @Expose
        var minimumPrice: Double? = null

        /**
         * Gson matches this name literally, so it reads a top-level key that contains a dot, not
         * an id inside a vehicle object.
         */
        @SerializedName("vehicle.id")
        @Expose
        var vehicleId: String? = null

        @SerializedName("ETAinSEC")
        @Expose
        var eTAinSEC: Double? = null

        @SerializedName("ETAUnit")
        @Expose
        var eTAUnit: String? = null

    }


}
