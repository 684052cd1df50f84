/*
 * Returns one LMUserData under data, alongside the base response fields, or null when data is
 * absent.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMUserData

class LMUserDataResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: LMUserData? = null
}
