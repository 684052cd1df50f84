package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One invitation to join an account. Same keys as the notification list items, since both come
 * from notificationLists.
 */
class LMInvitationData : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    /**
     * Account type of the inviting group; sent back as accountType when joining or rejecting.
     */
    @SerializedName("groupType")
    @Expose
    var groupType: Int? = null

    @SerializedName("notificationType")
    @Expose
    var notificationType: Int? = null

    /**
     * Id of the inviting group; sent back as groupId.
     */
    @SerializedName("dataId")
    @Expose
    var dataId: String? = null

    @SerializedName("dataTitle")
    @Expose
    var dataTitle: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null
}
