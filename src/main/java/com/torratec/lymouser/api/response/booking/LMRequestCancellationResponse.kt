/*
 * Carries a cancellation reply whose data gives a price together with its currency text.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

import java.io.Serializable

class LMRequestCancellationResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data : Serializable {

        @Expose
        @SerializedName("currency")
        var currency: String? = null

        /**
         * Non-nullable Double, so a missing or null key leaves 0.0, and a zero price cannot be
         * told apart from an absent one.
         */
        @Expose
        @SerializedName("price")
        var price: Double = 0.0
    }
}
