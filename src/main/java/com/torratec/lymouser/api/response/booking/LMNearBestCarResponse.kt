/*
 * Gson model for a nearest-best-car lookup: "data" fills Data, which carries price text, ordering,
 * options and timing values plus a BestDrivers object with only premium and standard LMDriver
 * lists.
 */
package com.torratec.lymouser.api.response.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMDriver
import java.io.Serializable

class LMNearBestCarResponse : LMBaseResponse() {

    @Expose
    @SerializedName("data")
    var data: Data? = null

    class Data {
        /**
         * amount and currency lack Gson annotations, so under exposure filtering they keep their
         * defaults, "0.00" and null, unless set in code.
         */
        var amount: String? = "0.00"
        var currency: String? = null

        @Expose
        @SerializedName("orderBy")
        var orderBy: String? = null

        @Expose
        @SerializedName("drivers")
        var drivers: BestDrivers? = null

        @Expose
        @SerializedName("dropOffDetails")
        var dropOffDetails: String? = null

        @Expose
        @SerializedName("options")
        var options: String? = null

        @Expose
        @SerializedName("executionTime")
        var executionTime: Int? = null

        @Expose
        @SerializedName("distance")
        var distance: Int? = null

        /**
         * Non-null Int, so an absent key leaves 0, and a real id of 0 cannot be told apart from a
         * missing one; standardId below behaves the same.
         */
        @Expose
        @SerializedName("premiumId")
        var premiumId: Int = 0

        @Expose
        @SerializedName("standardId")
        var standardId: Int = 0

        @Expose
        @SerializedName("time_tracker")
        var timeTracker: String? = null

        @Expose
        @SerializedName("cassandraId")
        var cassandraId: String? = null

    }

    class BestDrivers : Serializable {

        @Expose
        @SerializedName("premiumDriverDetails")
        var premiumDriverDetails: List<LMDriver>? = null

        @Expose
        @SerializedName("standardDriverDetails")
        var standardDriverDetails: List<LMDriver>? = null

    }

}
