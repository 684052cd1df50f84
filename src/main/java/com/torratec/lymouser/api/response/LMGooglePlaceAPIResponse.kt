/*
 * Mirrors the JSON of a directions-style route lookup so Gson can build it. The routes list holds
 * Route objects, each Route holds Legs, and each Legs carries its duration, distance, traffic
 * duration and Steps. Each Steps holds start and end Location points and a polyline whose points
 * string is kept as received. Every nested type is an inner class of this one.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LMGooglePlaceAPIResponse {
    @SerializedName("routes")
    var routes: List<Route> = ArrayList()

    inner class Route {
        @SerializedName("legs")
        @Expose
        var legs: List<Legs> = ArrayList()
    }

    inner class Legs {
        @SerializedName("duration")
        @Expose
        var duration: Duration? = Duration()

        @SerializedName("distance")
        @Expose
        var distance: Distance? = Distance()

        @SerializedName("duration_in_traffic")
        @Expose
        var durationInTraffic: Duration? = Duration()

        @SerializedName("steps")
        @Expose
        var steps: List<Steps> = ArrayList()
    }

    inner class Duration {
        @SerializedName("text")
        @Expose
        var text: String = ""

        @SerializedName("value")
        @Expose
        var value: Int? = 0

    }

    inner class Distance {
        @SerializedName("text")
        @Expose
        var text: String = ""

        @SerializedName("value")
        @Expose
        var value: Long? = 0L

    }


    inner class Steps : Serializable {
        @SerializedName("duration")
        @Expose
        var duration: Duration = Duration()

        var start_location: Location = Location()

        var end_location: Location = Location()

        var polyline: OverviewPolyLine = OverviewPolyLine()

    }

    inner class Location : Serializable {
        var lat: Double = 0.0

        var lng: Double = 0.0

    }
    inner class OverviewPolyLine {
        @SerializedName("points")
        var points: String = ""
    }
}
