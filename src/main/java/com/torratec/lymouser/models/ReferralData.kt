package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Referral reward earned with a trip, part of the ride receipt.
 */
class ReferralData : Serializable {
    /**
     * Numeric text, e.g. "5.00".
     */
    @SerializedName("amount")
    @Expose
    var amount: String? = null

    @SerializedName("currency")
    @Expose
    var currency: String? = null
}
