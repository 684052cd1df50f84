/*
 * Holds email, otp and three mobile fields: mobileExceptCode, mobileCountryCode and mobile. Each
 * is set independently, and none is derived from another here. Unset ones are dropped by default
 * Gson, so one class can serve requests that carry different subsets.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMOTPRequest : LMBaseRequest() {

        @Expose
        @SerializedName("mobileExceptCode")
        var mobileExceptCode: String? = null

        @Expose
        @SerializedName("mobileCountryCode")
        var mobileCountryCode: String? = null

        @Expose
        @SerializedName("email")
        var email: String? = null

        @Expose
        @SerializedName("mobile")
        var mobile: String? = null

        @Expose
        @SerializedName("otp")
        var otp: String? = null

    }
