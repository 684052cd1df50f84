/*
 * Gson model for an automatic driver search: "data" maps to AutoPickDriverData, whose drivers
 * field nests a Drivers object that splits LMDriver lists into premium, standard, taxi and van
 * groups. Both are nested rather than inner classes, so they have no-argument constructors, and
 * field defaults survive when a key is absent.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMDriver
import java.io.Serializable

class LMAutoPickDriverListResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: AutoPickDriverData? = null

    class AutoPickDriverData : Serializable {
        @Expose
        @SerializedName("drivers")
        var drivers: Drivers? = null

        @Expose
        @SerializedName("cassandraId")
        var cassandraId: String? = null

        var amount: String? = "0.00"

        @Expose
        @SerializedName("distance")
        var distance: Int? = null
        var currency: String? = null

        @Expose
        @SerializedName("executionTime")
        var executionTime: Int? = null

        @Expose
        @SerializedName("dropOffDetails")
        var dropOffDetails: String? = null

        /**
         * A list of ids, unlike the single Int values standardId, premiumId and undefinedId below.
         */
        @Expose
        @SerializedName("vanId")
        var vanId: List<Int>? = null

        @Expose
        @SerializedName("driversCount")
        var driversCount: Int? = null

        @Expose
        @SerializedName("standardId")
        var standardId: Int? = null

        @Expose
        @SerializedName("orderBy")
        var orderBy: String? = null

        @Expose
        @SerializedName("premiumId")
        var premiumId: Int? = null

        @Expose
        @SerializedName("options")
        var options: String? = null

        @Expose
        @SerializedName("undefinedId")
        var undefinedId: Int? = null

        @Expose
        @SerializedName("time_tracker")
        var timeTracker: String? = null
    }

    class Drivers : Serializable {
        @Expose
        @SerializedName("premiumDriverDetails")
        var premiumDriverDetails: List<LMDriver>? = null

        @Expose
        @SerializedName("standardDriverDetails")
        var standardDriverDetails: List<LMDriver>? = null

        @Expose
        @SerializedName("taxiDriverDetails")
        var taxiDriverDetails: List<LMDriver>? = null

        @Expose
        @SerializedName("vanDriversDetails")
        var vanDriversDetails: List<LMDriver>? = null
    }

}
