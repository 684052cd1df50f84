/*
 * Carries only countryCode and envLocation. It does not extend LMBaseRequest, so none of the
 * shared keys appear in its JSON.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMBootstrapRequest : Serializable {
        @Expose
        @SerializedName("countryCode")
        var countryCode: String? = null

        @Expose
        @SerializedName("envLocation")
        var envLocation: String? = null

    }
