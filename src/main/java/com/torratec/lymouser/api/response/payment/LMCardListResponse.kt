/*
 * Models the saved payment card list reply: "data" is an array of card records, each with ids,
 * provider and payment mode codes, a status, timestamps, card details read into LMCard, an expiry
 * flag and four LMGroup lists under the keys business, family, groups and personal.
 */
package com.torratec.lymouser.api.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMCard
import com.torratec.lymouser.models.LMGroup
import java.io.Serializable

class LMCardListResponse :LMBaseResponse() {

    @Expose
    @SerializedName("data")
    var data: List<Data>? = null

    /**
     * Serializable so a record can go through Java serialization; that only succeeds if the
     * LMGroup and LMCard values it holds are serializable too.
     */
    inner class Data: Serializable {
        @Expose
        @SerializedName("business")
        var business: List<LMGroup>? = null

        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null

        @Expose
        @SerializedName("family")
        var family: List<LMGroup>? = null

        @Expose
        @SerializedName("groups")
        var groups: List<LMGroup>? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("paymentMode")
        var paymentMode: Int? = null

        @Expose
        @SerializedName("personal")
        var personal: List<LMGroup>? = null

        @Expose
        @SerializedName("provider")
        var provider: Int? = null

        @Expose
        @SerializedName("providerReference")
        var providerReference: String? = null

        /**
         * Card details sit in this nested object, not at the record's top level; the add-card
         * response reads the same key into LMCard.
         */
        @Expose
        @SerializedName("responseData")
        var responseData: LMCard? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        @Expose
        @SerializedName("updated_at")
        var updatedAt: String? = null

        @Expose
        @SerializedName("userId")
        var userId: String? = null

        /**
         * Typed Boolean? despite the false start value, so a JSON null leaves it null; compare
         * with == true.
         */
        @Expose
        @SerializedName("expiryStatus")
        var expiryStatus: Boolean? = false

    }


}
