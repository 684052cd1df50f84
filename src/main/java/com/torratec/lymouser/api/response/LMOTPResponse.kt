/*
 * Adds to the base response a data object for an OTP exchange, carrying the email, mobile, otp
 * code, a numeric status and the related LMUserData.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMUserData
import java.io.Serializable

class LMOTPResponse : LMBaseResponse(), Serializable {

    @SerializedName("data")
    @Expose
    var data: OTP? = null

    inner class OTP : Serializable {

        @SerializedName("email")
        @Expose
        var email: String? = null

        @SerializedName("mobile")
        @Expose
        var mobile: String? = null

        @SerializedName("otp")
        @Expose
        var otp: String? = null

        /**
         * Stays null when the JSON omits status, so callers must not read a null here as 0.
         */
        @SerializedName("status")
        @Expose
        var status: Int? = null

        @SerializedName("user")
        @Expose
        var user: LMUserData? = null
    }
}
