/*
 * Carries the body of a change-destination call: the trip, the change record and the new route,
 * each written under the JSON key in its @SerializedName and null until the caller sets it.
 */
package com.torratec.lymouser.api.request.changedestination

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMRouteInfo

class LMChangeDestinationRequest:LMBaseRequest() {

    @SerializedName("tripId")
    @Expose
    var tripId: String? = null
    @SerializedName("changeDestinationId")
    @Expose
    var changeDestinationId: String? = null

    /**
     * Nested LMRouteInfo, serialized as its own JSON object under routeInfo.
     */
    @SerializedName("routeInfo")
    @Expose
    var routeInfo: LMRouteInfo? = null
}
