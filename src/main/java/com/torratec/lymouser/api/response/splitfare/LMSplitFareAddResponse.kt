package com.torratec.lymouser.api.response.splitfare

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMSplitFareUser

class LMSplitFareAddResponse : LMBaseResponse() {

    /**
     * Typed with com.torratec.lymouser.models.LMSplitFareUser, not the inner class of the same name in
     * LMSplitFareUserListResponse.
     */
    @Expose
    @SerializedName("data")
    var data: LMSplitFareUser? = null
}
