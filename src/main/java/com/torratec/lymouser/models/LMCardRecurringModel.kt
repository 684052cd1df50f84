/*
 * Gson-mapped record of one stored recurring payment detail. It nests the card as LMCard and extra
 * fields as AdditionalData. Every field is nullable and stays null when its key is missing.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMCardRecurringModel : Serializable {
    @SerializedName("alias")
    @Expose
    var alias: String? = null
    @SerializedName("aliasType")
    @Expose
    var aliasType: String? = null
    @SerializedName("firstPspReference")
    @Expose
    var firstPspReference: String? = null
    @SerializedName("recurringDetailReference")
    @Expose
    var recurringDetailReference: String? = null
    @SerializedName("creationDate")
    @Expose
    var creationDate: String? = null
    @SerializedName("paymentMethodVariant")
    @Expose
    var paymentMethodVariant: String? = null
    @SerializedName("additionalData")
    @Expose
    var additionalData: AdditionalData? = null
    @SerializedName("card")
    @Expose
    var card: LMCard? = null
    /**
     * Gson leaves this list null, not empty, when the key is absent, so callers must check for
     * null before iterating.
     */
    @SerializedName("contractTypes")
    @Expose
    var contractTypes: List<String>? = null
    @SerializedName("variant")
    @Expose
    var variant: String? = null

    /**
     * As an inner class, each instance keeps a hidden reference to its enclosing
     * LMCardRecurringModel, and Java serialization writes that outer object too.
     */
    inner class AdditionalData : Serializable {
        @SerializedName("cardBin")
        @Expose
        var cardBin: String? = null

    }
}
