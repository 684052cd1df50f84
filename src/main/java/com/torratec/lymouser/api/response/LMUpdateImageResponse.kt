/*
 * Returns the LMRecord from an image update in data, alongside the base response fields.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMRecord

class LMUpdateImageResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: LMRecord? = null
}
