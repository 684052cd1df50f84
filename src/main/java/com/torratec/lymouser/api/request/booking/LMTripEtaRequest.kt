/*
 * Asks for a trip ETA from a zone id and the route details, both null until set;
 * LMRequestBuildRequest carries the same two fields.
 */
package com.torratec.lymouser.api.request.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMRouteInfo

class LMTripEtaRequest : LMBaseRequest() {
    @SerializedName("zoneId")
    @Expose
    var zoneId: Int? = null

    @SerializedName("routeInfo")
    @Expose
    var routeInfo: LMRouteInfo? = null

}
