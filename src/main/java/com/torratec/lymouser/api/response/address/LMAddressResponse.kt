/*
 * Maps the saved-address payload that comes with the base envelope: the "data" object lands in
 * LMAddress, which groups favourites, recent entries, an untyped addresses value and single home
 * and work slots. Home and Work are separate types with identical fields, and all three inner
 * classes implement Serializable.
 */
package com.torratec.lymouser.api.response.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMSavedAddressModel
import java.io.Serializable

class LMAddressResponse : LMBaseResponse() {

    @Expose
    @SerializedName("data")
    var address: LMAddress? = null

    inner class LMAddress : Serializable {
        @Expose
        @SerializedName("favourites")
        var favourites: List<LMSavedAddressModel>? = null

        /**
         * Declared as ArrayList rather than List, so callers can add to the parsed recents without
         * converting them first.
         */
        @Expose
        @SerializedName("recent")
        var recents: ArrayList<LMSavedAddressModel>? = null

        /**
         * Typed Any, so Gson fills it with its generic form: a JSON object becomes a map, an array
         * a list, and numbers Double.
         */
        @Expose
        @SerializedName("addresses")
        var addresses: Any? = null

        @Expose
        @SerializedName("home")
        var home: Home? = null

        @Expose
        @SerializedName("work")
        var work: Work? = null

    }

    inner class Home : Serializable {
        @Expose
        @SerializedName("address")
        var address: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        /**
         * Both coordinates stay null when absent, so each must be checked before a location is
         * built from them.
         */
        @Expose
        @SerializedName("latitude")
        var latitude: Double? = null

        @Expose
        @SerializedName("longitude")
        var longitude: Double? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

    }

    inner class Work : Serializable {
        @Expose
        @SerializedName("address")
        var address: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("latitude")
        var latitude: Double? = null

        @Expose
        @SerializedName("longitude")
        var longitude: Double? = null

        @Expose
        @SerializedName("name")
        var name: String? = null
    }


}
