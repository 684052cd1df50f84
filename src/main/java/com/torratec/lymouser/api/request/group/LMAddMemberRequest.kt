/*
 * Holds the fields for adding contacts to a group and is filled by the caller before Gson turns it
 * into JSON.
 */
package com.torratec.lymouser.api.request.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

class LMAddMemberRequest: LMBaseRequest() {

    @SerializedName("groupId")
    var groupId: String? = null

    @SerializedName("accountType")
    var accountType: Int? = null

    @SerializedName("contacts")
    var contacts: List<String>? = null

    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    @SerializedName("status")
    @Expose
    var status: String? = null
}
