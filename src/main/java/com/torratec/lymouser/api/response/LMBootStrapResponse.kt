package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Reply of getBootConfig: the hosts the app talks to for the rest of the session.
 */
class LMBootStrapResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: Data? = null

    /**
     * Plain nested class, so Gson can build it without an enclosing response.
     */
    class Data : Serializable {
        /**
         * Only used by a "live" build type; the splash screen reads apiUrl otherwise.
         */
        @SerializedName("riderApiUrl")
        @Expose
        var riderApiUrl: String? = null

        @SerializedName("apiUrl")
        @Expose
        var apiUrl: String? = null

        @SerializedName("bookingUrl")
        @Expose
        var bookingUrl: String? = null

        /**
         * Base of the on-boarding images.
         */
        @SerializedName("cdnUrl")
        @Expose
        var cdnUrl: String? = null
    }
}
