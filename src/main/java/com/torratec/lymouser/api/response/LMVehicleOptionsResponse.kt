/*
 * Returns a list of LMVehicleOptions under data on top of the base response, or null when it is
 * absent.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMVehicleOptions

class LMVehicleOptionsResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: List<LMVehicleOptions>? = null
}
