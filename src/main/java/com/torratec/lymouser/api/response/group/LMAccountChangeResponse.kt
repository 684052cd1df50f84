/*
 * Wraps the base response with the group returned after an account change, read from the "data"
 * key and left null when that key is absent.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMGroup

class LMAccountChangeResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: LMGroup? = null
}
