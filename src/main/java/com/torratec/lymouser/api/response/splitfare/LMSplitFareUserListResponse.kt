/*
 * Gson deserialization target for a list of split-fare users. data holds entries of the inner
 * LMSplitFareUser, and each entry combines one split-fare record's payment and status fields with
 * user fields read from user-prefixed keys. All properties are nullable, and only priceRange
 * starts with a non-null value. LymoCharge separately models a charge as a currency, an id and a
 * price.
 */
package com.torratec.lymouser.api.response.splitfare

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import java.io.Serializable

/**
 * Fields declared in LMBaseResponse are parsed from the same JSON object as data.
 */
class LMSplitFareUserListResponse : LMBaseResponse() {

    /**
     * The element type resolves to the inner class below, so user details come from its flattened
     * user.* properties.
     */
    @Expose
    @SerializedName("data")
    var data: List<LMSplitFareUser>? = null

     /**
      * Inside this file this class shadows com.torratec.lymouser.models.LMSplitFareUser, so data holds
      * this inner type. Dotted keys are literal flat names to Gson.
      */
     inner class LMSplitFareUser : Serializable {
        @Expose
        @SerializedName("authorizedAmount")
        var authorizedAmount: Double? = null
        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null
        @Expose
        @SerializedName("id")
        var id: String? = null
        @Expose
        @SerializedName("paymentSuccess")
        var paymentSuccess: Int? = null
        /**
         * Typed Any?, so a string, a number (as Double), an object (as a map) or null is accepted
         * without a parse failure.
         */
        @Expose
        @SerializedName("pspReference")
        var pspReference: Any? = null
        /**
         * status and paymentSuccess are Int?, so a fractional JSON number such as 1.5 makes Gson
         * throw instead of rounding.
         */
        @Expose
        @SerializedName("status")
        var status: Int? = null
        @Expose
        @SerializedName("tripId")
        var tripId: String? = null
        @Expose
        @SerializedName("updated_at")
        var updatedAt: String? = null
        /**
         * These keys use the prefix user., while LMSplitFareRequestResponse reads trip.user.*, so
         * the two classes expect differently named server keys.
         */
        @Expose
        @SerializedName("user.activeAccountId")
        var userActiveAccountId: String? = null
        @Expose
        @SerializedName("user.activeAccountType")
        var userActiveAccountType: Int? = null
        @Expose
        @SerializedName("user.api_token")
        var userApiToken: String? = null
        @Expose
        @SerializedName("user.created_at")
        var userCreatedAt: String? = null
        @Expose
        @SerializedName("user.deviceId")
        var userDeviceId: String? = null
        @Expose
        @SerializedName("user.email")
        var userEmail: String? = null
        @Expose
        @SerializedName("user.fName")
        var userFName: String? = null
        @Expose
        @SerializedName("user.id")
        var userId: String? = null
        @Expose
        @SerializedName("user.image")
        var userImage: String? = null
        @Expose
        @SerializedName("user.lName")
        var userLName: String? = null
        @Expose
        @SerializedName("user.mobile")
        var userMobile: String? = null
        @Expose
        @SerializedName("user.mobileCountryCode")
        var userMobileCountryCode: String? = null
        @Expose
        @SerializedName("user.overallRating")
        var userOverallRating: Double? = null
        @Expose
        @SerializedName("user.status")
        var userStatus: Any? = null
        @Expose
        @SerializedName("user.title")
        var userTitle: String? = null
        @Expose
        @SerializedName("user.totalPendingAmount")
        var userTotalPendingAmount: Double? = null
        /**
         * String? here, unlike the Any? used for the matching key in LMSplitFareRequestResponse.
         * Gson turns a JSON number or boolean into its text but fails on an object or array.
         */
        @Expose
        @SerializedName("user.unpaidTripId")
        var userUnpaidTripId: String? = null
        @Expose
        @SerializedName("user.updated_at")
        var userUpdatedAt: String? = null
        /**
         * Kept as text rather than a number, unlike authorizedAmount. An explicit JSON null still
         * overwrites the "0.00" default with null.
         */
        @Expose
        @SerializedName("priceRange")
        var priceRange: String? = "0.00"
    }

    /**
     * Declared inner like LMSplitFareUser, so building one in Kotlin also needs an enclosing
     * response instance.
     */
    inner class LymoCharge : Serializable {
        @Expose
        @SerializedName("currency")
        var currency: String? = null
        /**
         * An Int? here, while every other id field in these files is a String?, so a non-integral
         * or non-numeric value fails to parse.
         */
        @Expose
        @SerializedName("id")
        var id: Int? = null
        @Expose
        @SerializedName("price")
        var price: Double? = null
    }
}
