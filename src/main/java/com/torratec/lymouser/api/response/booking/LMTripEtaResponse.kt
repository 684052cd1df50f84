/*
 * Holds a trip-estimate reply whose data reports distance in kilometres and metres and duration in
 * minutes and seconds, each read from its own key.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

import java.io.Serializable

class LMTripEtaResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: TripEtaData? = null

    inner class TripEtaData : Serializable {
        /**
         * No unit is derived from another here, so distanceKM and distanceMeters, like the two
         * durations, may disagree or be null independently.
         */
        @Expose
        @SerializedName("distanceKM")
        var distanceKM: Double? = null

        @Expose
        @SerializedName("distanceMeters")
        var distanceMeters: Double? = null

        @Expose
        @SerializedName("durationMinutes")
        var durationMinutes: Double? = null

        @Expose
        @SerializedName("durationSeconds")
        var durationSeconds: Double? = null
    }
}
