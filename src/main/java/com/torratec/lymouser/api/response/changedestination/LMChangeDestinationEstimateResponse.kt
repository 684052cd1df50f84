/*
 * Holds the fare estimate for changing a trip's destination, which Gson reads from the JSON "data"
 * object into the nested ChangeDestinationEstimate. Every field is nullable and starts as null, so
 * a key missing from the response leaves that field null instead of failing the parse.
 */
package com.torratec.lymouser.api.response.changedestination

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMChangeDestinationEstimateResponse:LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: ChangeDestinationEstimate? = null

    /**
     * Declared inner, so creating one directly in code needs an enclosing
     * LMChangeDestinationEstimateResponse instance.
     */
    inner class ChangeDestinationEstimate {
        @SerializedName("minPrice")
        @Expose
        var minPrice: Double? = null

        @SerializedName("basePrice")
        @Expose
        var basePrice: Double? = null

        @SerializedName("totalPrice")
        @Expose
        var totalPrice: Double? = null

        @SerializedName("currency")
        @Expose
        var currency: String? = null

        @SerializedName("duration")
        @Expose
        var duration: Double? = null

        @SerializedName("tripDistance")
        @Expose
        var tripDistance: Double? = null

        @SerializedName("distance")
        @Expose
        var distance: Double? = null

        @SerializedName("timeInTraffic")
        @Expose
        var timeInTraffic: Double? = null

        /**
         * Unlike the prices, amount is read as text, so callers must parse it before doing
         * arithmetic.
         */
        @SerializedName("amount")
        @Expose
        var amount: String? = null

        @SerializedName("minimumPrice")
        @Expose
        var minimumPrice: Double? = null

        @SerializedName("maximumPrice")
        @Expose
        var maximumPrice: Double? = null

        @SerializedName("changeDestinationId")
        @Expose
        var changeDestinationId: String? = null

    }

}
