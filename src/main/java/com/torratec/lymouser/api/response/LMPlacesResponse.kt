/*
 * Holds a status string and a Prediction list, each null when its JSON key is absent.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMPlacesResponse {
    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("predictions")
    @Expose
    var predictions: List<Prediction>? = null
}
