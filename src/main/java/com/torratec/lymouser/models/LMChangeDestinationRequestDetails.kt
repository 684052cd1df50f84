/*
 * Gson-mapped state of a destination change request, with route and price details kept as raw
 * strings.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMChangeDestinationRequestDetails : Serializable {

    @SerializedName("timeOfRequest")
    @Expose
    var timeOfRequest: Long? = null

    /**
     * Internal visibility only limits Kotlin access to this module; Gson still reads and writes
     * the field by reflection.
     */
    @SerializedName("newRouteInfo")
    @Expose
    internal var newRouteInfo: String? = null

    @SerializedName("newPriceDetails")
    @Expose
    var newPriceDetails: String? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null
}
