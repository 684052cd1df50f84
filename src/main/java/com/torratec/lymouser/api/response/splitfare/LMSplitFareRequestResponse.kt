/*
 * Gson deserialization target for a list of split-fare requests. The inherited LMBaseResponse
 * fields are read alongside data, and data becomes a list of SplitFareRequest entries. Each entry
 * holds one request record's own fields plus trip and trip-user fields taken from flat keys whose
 * names contain dots. Every property is nullable and starts as null, so any key missing from the
 * JSON stays null.
 */
package com.torratec.lymouser.api.response.splitfare

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

/** Split fare request response
 * used for getting list of split fare requests
 */
class LMSplitFareRequestResponse : LMBaseResponse(){

    @Expose
    @SerializedName("data")
    var data: List<SplitFareRequest>? = null

    /**
     * Declared inner, so each instance keeps a reference to an enclosing
     * LMSplitFareRequestResponse, and Kotlin code can only construct one through a response
     * instance.
     */
    inner class SplitFareRequest {

        /**
         * Gson matches "trip.user.created_at" as one literal key name, not as created_at nested
         * inside trip and user objects. A nested JSON shape therefore leaves this field and every
         * other dotted field null.
         */
        @Expose
        @SerializedName("trip.user.created_at")
        var tripUserCreatedAt: String? = null
        @Expose
        @SerializedName("trip.user.updated_at")
        var tripUserUpdatedAt: String? = null
        @Expose
        @SerializedName("id")
        var id: String? = null
        @Expose
        @SerializedName("tripId")
        var tripId: String? = null
        /**
         * userId and trip.user.id are different keys, and each is filled only from its own key.
         */
        @Expose
        @SerializedName("userId")
        var userId: String? = null
        @Expose
        @SerializedName("status")
        var status: Int? = null
        /**
         * Typed Any?, so Gson keeps whatever arrives: a string stays a String, a number becomes a
         * Double, an object becomes a map, and null stays null.
         */
        @Expose
        @SerializedName("pspReference")
        var pspReference: Any? = null
        @Expose
        @SerializedName("authorizedAmount")
        var authorizedAmount: Double? = null
        @Expose
        @SerializedName("paymentSuccess")
        var paymentSuccess: Int? = null
        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null
        @Expose
        @SerializedName("updated_at")
        var updatedAt: String? = null
        /**
         * Read separately from status above, so the request status and the trip status can differ.
         */
        @Expose
        @SerializedName("trip.status")
        var tripStatus: Int? = null
        @Expose
        @SerializedName("trip.user.id")
        var tripUserId: String? = null
        @Expose
        @SerializedName("trip.user.title")
        var tripUserTitle: String? = null
        @Expose
        @SerializedName("trip.user.fName")
        var tripUserFName: String? = null
        @Expose
        @SerializedName("trip.user.lName")
        var tripUserLName: String? = null
        @Expose
        @SerializedName("trip.user.mobile")
        var tripUserMobile: String? = null
        @Expose
        @SerializedName("trip.user.totalPendingAmount")
        var tripUserTotalPendingAmount: Double? = null
        @Expose
        @SerializedName("trip.user.mobileCountryCode")
        var tripUserMobileCountryCode: String? = null
        @Expose
        @SerializedName("trip.user.status")
        var tripUserStatus: Any? = null
        @Expose
        @SerializedName("trip.user.email")
        var tripUserEmail: String? = null
        @Expose
        @SerializedName("trip.user.image")
        var tripUserImage: String? = null
        @Expose
        @SerializedName("trip.user.activeAccountType")
        var tripUserActiveAccountType: Int? = null
        @Expose
        @SerializedName("trip.user.activeAccountId")
        var tripUserActiveAccountId: String? = null
        @Expose
        @SerializedName("trip.user.unpaidTripId")
        var tripUserUnpaidTripId: Any? = null
        @Expose
        @SerializedName("trip.user.overallRating")
        var tripUserOverallRating: Double? = null
        @Expose
        @SerializedName("trip.user.deviceId")
        var tripUserDeviceId: String? = null
        @Expose
        @SerializedName("trip.user.api_token")
        var tripUserApiToken: String? = null
    }
}
