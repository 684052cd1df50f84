/*
 * Models the reply to adding a credit card: a single data object, not a list, carrying the new
 * record's id, payment mode, provider reference, timestamps, owner id and card details read into
 * LMCard.
 */
package com.torratec.lymouser.api.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMCard
import java.io.Serializable

class LMCreditCardAddResponse :LMBaseResponse() {

    @Expose
    @SerializedName("data")
    var data: Data? = null

    /**
     * Reads a subset of the keys in a card list record; the group lists, provider, status and
     * expiry flag are not mapped here.
     */
    inner class Data:Serializable {
        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("paymentMode")
        var paymentMode: Int? = null

        @Expose
        @SerializedName("providerReference")
        var providerReference: String? = null

        @Expose
        @SerializedName("responseData")
        var responseData: LMCard? = null

        @Expose
        @SerializedName("updated_at")
        var updatedAt: String? = null

        @Expose
        @SerializedName("userId")
        var userId: String? = null

    }

}
