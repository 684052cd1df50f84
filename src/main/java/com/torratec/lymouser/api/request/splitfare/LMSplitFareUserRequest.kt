package com.torratec.lymouser.api.request.splitfare

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

/**
 * Body of splitfare/request: invites a rider to share the fare of a trip. sessionId and userId
 * come from LMBaseRequest.
 */
class LMSplitFareUserRequest : LMBaseRequest() {
    @Expose
    @SerializedName("tripId")
    var tripId: String? = null

    /**
     * Mobile number of the invited rider.
     */
    @Expose
    @SerializedName("mobile")
    var mobile: String? = null
}
