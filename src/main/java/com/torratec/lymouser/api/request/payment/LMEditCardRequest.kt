package com.torratec.lymouser.api.request.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

/**
 * Body of editCard: a new expiry date for a stored card. sessionId comes from LMBaseRequest.
 */
class LMEditCardRequest : LMBaseRequest() {
    /**
     * Two digits, "01" to "12".
     */
    @Expose
    @SerializedName("expiryMonth")
    var expiryMonth: String? = null

    /**
     * Four digits.
     */
    @Expose
    @SerializedName("expiryYear")
    var expiryYear: String? = null

    @Expose
    @SerializedName("paymentMethodId")
    var paymentMethodId: String? = null
}
