/*
 * Requests one group's details by groupId and an accountType code, both nullable and unset by
 * default.
 */
package com.torratec.lymouser.api.request.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

class LMGroupDetailsRequest:LMBaseRequest() {
    @SerializedName("groupId")
    @Expose
    var groupId: String? = null

    @SerializedName("accountType")
    @Expose
    var accountType:Int? = null
}
