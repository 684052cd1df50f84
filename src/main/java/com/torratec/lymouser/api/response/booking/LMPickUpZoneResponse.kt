/*
 * Holds a pickup-zone reply, where Gson fills data with a zone id, a coordinate pair and a city
 * name, each null when its key is missing.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMPickUpZoneResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data {

        @Expose
        @SerializedName("zoneId")
        var zoneId: Int? = null

        /**
         * Latitude and longitude are nullable independently, so both need checking before building
         * a position.
         */
        @Expose
        @SerializedName("latitude")
        var latitude: Double? = null

        @Expose
        @SerializedName("longitude")
        var longitude: Double? = null

        @Expose
        @SerializedName("cityName")
        var cityName: String? = null
    }
}
