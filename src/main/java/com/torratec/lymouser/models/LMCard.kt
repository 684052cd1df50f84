/*
 * Gson-mapped summary of one stored card. Every field carries Expose, so a Gson instance that
 * requires the annotation still maps them all. A field stays null when its key is absent.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMCard : Serializable {
    @SerializedName("cardSummary")
    @Expose
    var cardSummary: String? = null
    @SerializedName("expiryDate")
    @Expose
    var expiryDate: String? = null
    @SerializedName("cardHolderName")
    @Expose
    var cardHolderName: String? = null
    @SerializedName("paymentMethodVariant")
    @Expose
    var paymentMethodVariant: String? = null
    @SerializedName("paymentMethod")
    @Expose
    var paymentMethod: String? = null
    /**
     * This key contains a literal dot, and Gson matches it as one flat key rather than as a nested
     * recurring object.
     */
    @SerializedName("recurring.shopperReference")
    @Expose
    var recurringShopperReference: String? = null
    @SerializedName("recurring.recurringDetailReference")
    @Expose
    var recurringRecurringDetailReference: String? = null
}
