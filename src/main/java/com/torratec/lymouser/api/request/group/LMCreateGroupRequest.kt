/*
 * Carries the data for a group request: identity and status fields, member contacts, payment
 * choices and an optional nested card model. Every field starts null, and Gson writes each one
 * under the key in its @SerializedName. paymentDetails nests a PaymentDetails object that wraps an
 * LMCardRecurringModel.
 */
package com.torratec.lymouser.api.request.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMCardRecurringModel
import java.io.Serializable

class LMCreateGroupRequest : LMBaseRequest() {
    @SerializedName("groupId")
    @Expose
    var groupId: String? = null

    @SerializedName("accountType")
    @Expose
    var accountType: Int? = null


    @SerializedName("memberId")
    @Expose
    var memberId: String? = null

    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("contacts")
    @Expose
    var contacts: List<String>? = null

    @SerializedName("paymentType")
    @Expose
    var paymentType: Int? = null

    @SerializedName("paymentProvider")
    @Expose
    var paymentProvider: Int? = null

    @SerializedName("cardReference")
    @Expose
    var cardReference: String? = null

    @SerializedName("prefPaymentMode")
    @Expose
    var prefPaymentMode: Int? = null

    @SerializedName("paymentMethodId")
    @Expose
    var paymentMethodId: String? = null

    @SerializedName("paymentDetails")
    @Expose
    var paymentDetails: PaymentDetails? = null

    /**
     * As an inner class, each PaymentDetails is tied to an enclosing request and is built as
     * request.PaymentDetails(). Gson skips the hidden outer reference because that field is
     * synthetic.
     */
    inner class PaymentDetails : Serializable {
        @SerializedName("adyenCards")
        @Expose
        var adyenCards: LMCardRecurringModel? = null
    }
}
