/*
 * Adds account details to the shared fields. The first and last names are private and reachable
 * only through getfName/setfName and getlName/setlName. Gson reads fields directly, so they are
 * still written as "fName" and "lName".
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMRegisterRequest : LMBaseRequest() {

        @Expose
        @SerializedName("mobileExceptCode")
        var mobileExceptCode: String? = null

        @Expose
        @SerializedName("mobileCountryCode")
        var mobileCountryCode: String? = null

        @Expose
        @SerializedName("fName")
        private var fName: String? = null

        @Expose
        @SerializedName("lName")
        private var lName: String? = null

        @Expose
        @SerializedName("password")
        var password: String? = null

        @Expose
        @SerializedName("mobile")
        var mobile: String? = null

        @Expose
        @SerializedName("email")
        var email: String? = null

        /**
         * Gson writes this property under the key "referredBy", so the JSON never contains the
         * name referalCode.
         */
        @Expose
        @SerializedName("referredBy")
        var referalCode: String? = null

        @Expose
        @SerializedName("title")
        var title: String? = null

        fun getfName(): String? = fName

        fun getlName(): String? = lName

        /**
         * Takes a non-null String, so a name set through these setters cannot be cleared back to
         * null.
         */
        fun setfName(fName: String) {
            this.fName = fName
        }

        fun setlName(lName: String) {
            this.lName = lName
        }
    }
