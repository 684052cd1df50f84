package com.torratec.lymouser.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import java.io.Serializable

/**
 * Reply of getReferralDetails: the user's referral code, the share text and the incentives earned
 * through referrals.
 */
class LMReferralResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: Data? = null

    class Data : Serializable {
        /**
         * A val so callers can smart-cast it after a null check. Gson still sets it.
         */
        @SerializedName("isUserReferralEnabled")
        @Expose
        val isUserReferralEnabled: Boolean? = null

        /**
         * Text to share; "XXX" in it stands for the referral code.
         */
        @SerializedName("referralShareMessage")
        @Expose
        var referralShareMessage: String? = null

        @SerializedName("referralCode")
        @Expose
        var referralCode: String? = null

        @SerializedName("incentiveMessage")
        @Expose
        var incentiveMessage: String? = null

        @SerializedName("incentives")
        @Expose
        var incentives: List<Incentive>? = null
    }

    class Incentive : Serializable {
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
         * "referral" for a referral reward; anything else is another kind of incentive.
         */
        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("incentiveExpiryDate")
        @Expose
        var incentiveExpiryDate: String? = null
    }
}
