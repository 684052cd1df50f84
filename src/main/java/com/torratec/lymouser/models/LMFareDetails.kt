package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Fare block of the trip details ("fare"): the charged fare and the estimate given at booking.
 */
class LMFareDetails : Serializable {
    @SerializedName("actualFare")
    @Expose
    var actualFare: LMTripFare? = null

    /**
     * LMTripFare keys, received as a JSON string (or object) and parsed again by the caller
     * from toString().
     */
    @SerializedName("estimatedFare")
    @Expose
    var estimatedFare: Any? = null
}
