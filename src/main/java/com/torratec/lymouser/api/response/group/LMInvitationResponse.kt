package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

/**
 * Reply of notificationLists filtered by FRIEND_REQUEST: the pending account invitations.
 */
class LMInvitationResponse : LMBaseResponse() {
    /**
     * Gson builds an ArrayList here, which LMInvitesFragment relies on.
     */
    @SerializedName("data")
    @Expose
    var data: List<LMInvitationData>? = null
}
