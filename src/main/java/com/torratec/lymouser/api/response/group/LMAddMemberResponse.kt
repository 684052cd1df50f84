/*
 * Parses the list of members returned after adding members to a group, each with id, name, mobile
 * and a numeric status.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMAddMemberResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: List<Member>? = null

    /**
     * Inside this class the name Member resolves to this inner type, so outside code must refer to
     * it as LMAddMemberResponse.Member.
     */
    inner class Member {
        @SerializedName("id")
        @Expose
        var id: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("mobile")
        @Expose
        var mobile: String? = null

        @SerializedName("status")
        @Expose
        var status: Int? = null

    }
}
