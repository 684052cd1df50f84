/*
 * Models a place search reply that Gson reads: the top-level items array becomes results, and each
 * result carries an address and a lat/lng position as nested objects. Every field is a nullable
 * var defaulting to null, so a key absent from the JSON leaves null instead of failing the parse.
 * The @Expose marks only take effect when the Gson instance is built to require them.
 */
package com.torratec.lymouser.api.response.hereplace

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import java.io.Serializable

class LMHerePlaceResponse : LMBaseResponse() {

    class HerePlaceResult : Serializable {
        @Expose
        @SerializedName("title")
        var title: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("resultType")
        var resultType: String? = null

        @Expose
        @SerializedName("administrativeAreaType")
        var administrativeAreaType: String? = null

        @Expose
        @SerializedName("localityType")
        var localityType: String? = null

        @Expose
        @SerializedName("address")
        var address: HerePlaceAddress? = null

        @Expose
        @SerializedName("position")
        var position: HerePlacePosition? = null

        /**
         * Stays null when the item has no distance key, so callers must check before using it.
         */
        @Expose
        @SerializedName("distance")
        var distance: Int? = null
    }

    class HerePlaceAddress : Serializable {
        @Expose
        @SerializedName("label")
        var label: String? = null

        @Expose
        @SerializedName("countryCode")
        var countryCode: String? = null

        @Expose
        @SerializedName("countryName")
        var countryName: String? = null

        @Expose
        @SerializedName("state")
        var state: String? = null

        @Expose
        @SerializedName("county")
        var county: String? = null

        @Expose
        @SerializedName("city")
        var city: String? = null

        @Expose
        @SerializedName("district")
        var district: String? = null

        @Expose
        @SerializedName("postalCode")
        var postalCode: String? = null
    }

    /**
     * Both coordinates are nullable Doubles, so check each one before building a location from
     * them.
     */
    class HerePlacePosition : Serializable {
        @Expose
        @SerializedName("lat")
        var lat: Double? = null

        @Expose
        @SerializedName("lng")
        var lng: Double? = null
    }

    /**
     * Reads the JSON key items but is exposed as results, so code must refer to results.
     */
    @Expose
    @SerializedName("items")
    var results: List<HerePlaceResult>? = null
}
