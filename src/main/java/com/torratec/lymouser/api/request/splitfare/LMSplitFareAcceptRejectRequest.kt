package com.torratec.lymouser.api.request.splitfare

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

/**
 * Body of splitfare/request/accept and /reject. sessionId comes from LMBaseRequest.
 */
class LMSplitFareAcceptRejectRequest : LMBaseRequest() {
    @Expose
    @SerializedName("tripId")
    var tripId: String? = null

    /**
     * Id of the split-fare request being answered.
     */
    @Expose
    @SerializedName("splitFareId")
    var splitFareId: String? = null
}
