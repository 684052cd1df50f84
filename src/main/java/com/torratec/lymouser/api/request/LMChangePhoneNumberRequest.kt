/*
 * Adds a new number and an otp to the shared fields. The number is written under the
 * all-lower-case key "newmobile".
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMChangePhoneNumberRequest : LMBaseRequest() {

        @Expose
        @SerializedName("newmobile")
        var newmobile: String? = null

        @Expose
        @SerializedName("otp")
        var otp: String? = null

    }
