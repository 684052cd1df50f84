package com.torratec.lymouser.api.response.eta

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Route summary handed to LMEtaEtdUpdate.UpdateEtaListener: travel time with traffic in seconds
 * and distance in metres.
 */
class Summary : Serializable {
    @SerializedName("trafficTime")
    @Expose
    var trafficTime: Long? = null

    @SerializedName("distance")
    @Expose
    var distance: Long? = null
}
