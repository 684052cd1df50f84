/*
 * Request that carries an email address and an account type in addition to LMBaseRequest's fields.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMTripReportRequest : LMBaseRequest() {
    @SerializedName("email")
    @Expose
    var email: String? = null

    /**
     * Defaults to 0 rather than null and has no Gson annotations, so its JSON key is the property
     * name.
     */
    var accountType: Int? = 0
}
