package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A vehicle feature the rider can ask for (vehicleFeatures), e.g. child seats or luggage.
 */
class LMVehicleOptions : Serializable {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("name")
    @Expose
    var name: String? = null

    /**
     * 1 a counter, anything else an on/off switch.
     */
    @SerializedName("type")
    @Expose
    var type: Int? = null

    /**
     * Value chosen on the device: a count, or 1/0 for a switch.
     */
    @SerializedName("optionValue")
    @Expose
    var optionValue: Int = 0
}
