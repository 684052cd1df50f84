/*
 * Holds a trip's fare breakdown as a Gson-mapped model, where each annotated property is bound to
 * its @SerializedName key and fields without @Expose are skipped whenever the Gson instance is
 * built to exclude unexposed fields. Money amounts are kept as strings defaulting to "0.00", while
 * times, distances and refunds are doubles defaulting to 0.0, so callers must parse the strings
 * before doing arithmetic. Toll nests the toll charge and its images inside the same JSON object.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LMTripFare : LMBaseModel() {

    /**
     * Defaults to null, unlike the other numeric fields, so a missing durationFare stays
     * distinguishable from a zero one.
     */
    @Expose
    @SerializedName("durationFare")
    var durationFare: Double? = null
    @Expose
    @SerializedName("tripId")
    var tripId: String? = null
    @Expose
    @SerializedName("chargeableWaitingTime")
    var chargeableWaitingTime: Double? = 0.0
    @Expose
    @SerializedName("id")
    var id: String? = null
    @Expose
    @SerializedName("waitingFare")
    var waitingFare: String? = "0.00"
    @Expose
    @SerializedName("toll")
    var toll: Toll? = null
    @Expose
    @SerializedName("duration")
    var duration: Double? = 0.0
    @Expose
    @SerializedName("isFareReduced")
    var isFareReduced: Boolean? = false
    @Expose
    @SerializedName("distance")
    var distance: Double? = 0.0
    @Expose
    @SerializedName("finalFare")
    var finalFare: String? = "0.00"
    @Expose
    @SerializedName("freeWaitingTime")
    var freeWaitingTime: Double? = 0.0
    @Expose
    @SerializedName("distanceFare")
    var distanceFare: String? = "0.00"
    @Expose
    @SerializedName("startFare")
    var startFare: String? = "0.00"
    @Expose
    @SerializedName("reducedFare")
    var reducedFare: String? = "0.00"
    @Expose
    @SerializedName("minFare")
    var minFare: String? = "0.00"
    @Expose
    @SerializedName("waitingRate")
    var waitingRate: String? = "0.00"
    @Expose
    @SerializedName("tip")
    var tip: String? = "0.00"
    @Expose
    @SerializedName("initialTipAmount")
    var initialTipAmount: String? = "0.00"
    @Expose
    @SerializedName("distanceRate")
    var distanceRate: String? = "0.00"
    @Expose
    @SerializedName("durationRate")
    var durationRate: String? = "0.00"
    @Expose
    @SerializedName("refundedAmount")
    var refundedAmount: Double? = 0.0
    @Expose
    @SerializedName("timeInTraffic")
    var timeInTraffic: Double? = 0.0
    @Expose
    @SerializedName("timeInTrafficFare")
    var timeInTrafficFare: String? = "0.00"
    @Expose
    @SerializedName("totalEstimatedPrice")
    var totalEstimatedPrice: String? = "0.00"
    @Expose
    @SerializedName("initialCalculatedFare")
    var initialCalculatedFare: String? = "0.00"
    @Expose
    @SerializedName("timeInTrafficRate")
    var timeInTrafficRate: String? = "0.00"
    @Expose
    @SerializedName("isTaxi")
    var isTaxi: Int? = 0
    var isTaxiFareNotReduced: Boolean? = false
    var taxiDiscount: String? = ""
    @Expose
    @SerializedName("amount")
    var amount: String? = "0.00"
    var totalFare: String? = "0.00"
    @Expose
    @SerializedName("taxiFare")
    var taxiFare: String? = "0.00"
    /**
     * The only property here declared non-nullable; it defaults to false.
     */
    @Expose
    @SerializedName("minimumFareApplied")
    var minimumFareApplied: Boolean = false
    @Expose
    @SerializedName("frontendDistanceCalculation")
    var frontendDistanceCalculation: Double? = 0.0
    @Expose
    @SerializedName("frontendDistanceCalculated")
    var frontendDistanceCalculated: Boolean? = false
    @Expose
    @SerializedName("minimumFareAdjusted")
    var minimumFareAdjusted: Boolean? = false
    @Expose
    @SerializedName("maxDiscount")
    var maxDiscount: Double? = 0.0
    var discount: Double? = 0.0

    /**
     * Declared inner, so each Toll keeps a reference to the LMTripFare instance that created it,
     * and fare uses the same "0.00" string convention as the outer amounts.
     */
    inner class Toll : Serializable {
        @Expose
        @SerializedName("images")
        var images: List<LMRecord>? = null
        @Expose
        @SerializedName("fare")
        var fare: String? = "0.00"
        @Expose
        @SerializedName("expired")
        var expired: Boolean? = false
    }
}
