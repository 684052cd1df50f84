/*
 * Reads the incentives list from data.incentives on top of the base response. Every Incentive
 * field is nullable, so a key missing from the JSON leaves null rather than a default.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMRebateAndCouponsResponse : LMBaseResponse() {

    @SerializedName("data")
    @Expose
    var data: Data? = null

    inner class Data {

        @SerializedName("incentives")
        @Expose
        var incentives: List<Incentive>? = null
    }

    inner class Incentive {

        @SerializedName("incentiveRiderId")
        @Expose
        var incentiveRiderId: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("description")
        @Expose
        var description: String? = null

        @SerializedName("currency")
        @Expose
        var currency: String? = null

        /**
         * Typed Any, so Gson keeps whatever JSON type arrives. A string stays a String, but a
         * number such as 42 becomes the Double 42.0 and an object becomes a map.
         */
        @SerializedName("referralId")
        @Expose
        var referralId: Any? = null

        @SerializedName("amountPerTrip")
        @Expose
        var amountPerTrip: Int? = null

        @SerializedName("noOfAllowedRides")
        @Expose
        var noOfAllowedRides: Int? = null

        @SerializedName("noOfRides")
        @Expose
        var noOfRides: Int? = null

        /**
         * This date and incentiveExpiryDate stay raw strings, and no parsing happens in this
         * class.
         */
        @SerializedName("createdDate")
        @Expose
        var createdDate: String? = null

        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("incentiveExpiryDate")
        @Expose
        var incentiveExpiryDate: String? = null
    }

}
