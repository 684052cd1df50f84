package com.torratec.lymouser.api.response.eta

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Reply of the HERE routing call (routing/7.2/calculateroute.json). Nothing reads it yet; only
 * the waypoints of each route are modelled.
 */
class LMHereDirectionResponse : Serializable {
    @SerializedName("response")
    @Expose
    var response: Response? = null

    class Response : Serializable {
        @SerializedName("route")
        @Expose
        var route: List<Route>? = null
    }

    class Route : Serializable {
        @SerializedName("waypoint")
        @Expose
        var waypoint: List<Waypoint>? = null

        @SerializedName("summary")
        @Expose
        var summary: Summary? = null
    }
}
