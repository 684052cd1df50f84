package com.torratec.lymouser.api.request.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

/**
 * Body of payfare/amount and cashfail/accept: the payment method to charge.
 */
class LMPaymentRequest : LMBaseRequest() {
    @Expose
    @SerializedName("paymentId")
    var paymentId: String? = null
}
