package com.torratec.lymouser.api.request.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

/**
 * Body of addCard. sessionId comes from LMBaseRequest.
 */
class LMAddCardRequest : LMBaseRequest() {
    /**
     * The card as encrypted on the device (Adyen client-side encryption).
     */
    @Expose
    @SerializedName("cardDetails")
    var cardDetails: String? = null

    /**
     * 1 when the card is added during registration, 0 otherwise.
     */
    @Expose
    @SerializedName("regCard")
    var regCard: Int? = null
}
