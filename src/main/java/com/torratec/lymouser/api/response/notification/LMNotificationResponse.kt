/*
 * Models the notification list reply: the JSON "data" array is read into Notification objects,
 * each carrying ids, numeric type codes, title and message text, a status and a creation time as
 * raw values. Every field is nullable, so a key missing from an item leaves that field null.
 */
package com.torratec.lymouser.api.response.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMNotificationResponse: LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: List<Notification>? = null

    /**
     * Nested, not inner, so an instance needs no enclosing response object.
     */
    class Notification{

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("groupType")
        var groupType: Int? = null

        @Expose
        @SerializedName("notificationType")
        var notificationType: Int? = null

        @Expose
        @SerializedName("dataId")
        var dataId: String? = null

        @Expose
        @SerializedName("title")
        var title: String? = null

        @Expose
        @SerializedName("message")
        var message: String? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        /**
         * Kept as the server's string; no date parsing happens here.
         */
        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null

    }

    /**
     * A separate shape that carries dataTitle, image and name where Notification has title,
     * message and status.
     */
    inner class Data{

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("groupType")
        var groupType: Int? = null

        @Expose
        @SerializedName("notificationType")
        var notificationType: Int? = null

        @Expose
        @SerializedName("dataId")
        var dataId: String? = null

        @Expose
        @SerializedName("dataTitle")
        var dataTitle: String? = null

        @Expose
        @SerializedName("image")
        var image: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null


    }
}
