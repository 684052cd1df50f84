/*
 * Receipt totals for a trip, where only referralData is marked @Expose.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMTripReceipt : LMBaseModel() {
    var finalFare: String? = ""

    var createdAt: Long? = 0L

    var currency: String? = ""
    var perRiderFare: String? = ""
    @Expose
    @SerializedName("referralData")
    var referralData: ReferralData? = null
    var discount: Double? = 0.0
    /**
     * Takes discount's initial 0.0 once at construction, so later changes to discount do not
     * update it.
     */
    var maxDiscount: Double? = discount
}
