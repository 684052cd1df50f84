package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A vehicle option chosen for a booking (sent in LMGetNearDriverRequest.options): the option id
 * of an LMVehicleOptions and the chosen value (a count, or 1/0 for a switch).
 */
class LMOption : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("value")
    @Expose
    var value: Int = 0
}
