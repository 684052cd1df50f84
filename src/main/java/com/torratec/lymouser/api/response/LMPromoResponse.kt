/*
 * Carries two promo opt-in flags, by email and in app, in a data object on top of the base
 * response. The JSON keys keep the recieve spelling.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMPromoResponse : LMBaseResponse() {

    @SerializedName("data")
    @Expose
    var data: Data? = null

    inner class Data {
        @SerializedName("recievePromoViaEmail")
        @Expose
        var recievePromoViaEmail: Boolean? = null

        @SerializedName("recievePromoViaApp")
        @Expose
        var recievePromoViaApp: Boolean? = null
    }
}
