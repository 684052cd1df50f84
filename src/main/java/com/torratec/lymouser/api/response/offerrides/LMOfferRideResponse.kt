/*
 * Models the referral offer reply: one data object with the user's share code and messages,
 * whether referral is enabled, two friend counters and a list of per-friend rows holding first and
 * last name, amount, currency and creation time.
 */
package com.torratec.lymouser.api.response.offerrides

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMOfferRideResponse:LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data{
        /**
         * The JSON key is referenceCode while the property is referralCode, so renaming either
         * side breaks the mapping.
         */
        @Expose
        @SerializedName("referenceCode")
        var referralCode: String? = null

        @Expose
        @SerializedName("referralShareMessage")
        var referralShareMessage: String? = null

        @Expose
        @SerializedName("offerMessage")
        var offerMessage: String? = null

        @Expose
        @SerializedName("isUserReferralEnabled")
        var isUserReferralEnabled: Boolean? = false

        @Expose
        @SerializedName("registeredFriends")
        var registeredFriends: Int? = null

        @Expose
        @SerializedName("friendsRideCount")
        var friendsRideCount: Int? = null

        @Expose
        @SerializedName("friendsDetail")
        var friendsDetail: List<FriendsDetail>? = null

    }

    inner class FriendsDetail{
        @Expose
        @SerializedName("fName")
        var fName: String? = null

        @Expose
        @SerializedName("lName")
        var lName: String? = null

        /**
         * Amount and currency arrive as separate fields and must be paired by the caller when
         * shown.
         */
        @Expose
        @SerializedName("amount")
        var amount: Double? = null

        @Expose
        @SerializedName("currency")
        var currency: String? = null

        @Expose
        @SerializedName("created_at")
        var created_at: String? = null

    }
}
