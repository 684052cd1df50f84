/*
 * Gson model for an airport pickup answer: under "data" it holds the area name, its description,
 * two image strings and the list of exit locations.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMLocation
import java.io.Serializable

class LMAirportPickupResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: AirportPickupData? = null

    inner class AirportPickupData : Serializable {
        @Expose
        @SerializedName("taxiImage")
        var taxiImage: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        /**
         * Null when the key is missing, which is different from an empty JSON array.
         */
        @Expose
        @SerializedName("exits")
        var exits: List<LMLocation>? = null

        @Expose
        @SerializedName("normalImage")
        var normalImage: String? = null

        @Expose
        @SerializedName("regionDescription")
        var regionDescription: String? = null

    }
}
