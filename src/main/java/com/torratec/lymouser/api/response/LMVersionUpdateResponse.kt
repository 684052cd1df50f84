/*
 * Gson-mapped result of a version check: the base response supplies the envelope, and data holds
 * the update flags, link and messages read from the "data" object.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMVersionUpdateResponse : LMBaseResponse() {
    inner class Data {
        /**
         * Nullable Boolean, so a missing key leaves null, which callers must not treat the same as
         * false.
         */
        @Expose
        @SerializedName("interrupted")
        var interrupted: Boolean? = null

        @Expose
        @SerializedName("hasUpdate")
        var hasUpdate: Boolean? = null

        @Expose
        @SerializedName("url")
        var url: String? = null

        @Expose
        @SerializedName("message")
        var message: String? = null

        @Expose
        @SerializedName("interruptedMessage")
        var interruptedMessage: String? = null

        @Expose
        @SerializedName("tncNumber")
        var tncNumber: Int? = null
    }

    @Expose
    @SerializedName("data")
    var data: Data? = null
}
