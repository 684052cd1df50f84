/*
 * Returns the synced contacts as a data list. Each ContactSync carries an id and the number both
 * whole, as mobile, and as mobileCountryCode plus mobileExceptCode.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMSyncContactResponse : LMBaseResponse() {

    @SerializedName("data")
    @Expose
    var data: List<ContactSync>? = null

    inner class ContactSync : Serializable {
        @SerializedName("id")
        @Expose
        var id: String? = null

        @SerializedName("mobile")
        @Expose
        var mobile: String? = null

        @SerializedName("mobileCountryCode")
        @Expose
        var mobileCountryCode: String? = null

        @SerializedName("mobileExceptCode")
        @Expose
        var mobileExceptCode: String? = null
    }
}
