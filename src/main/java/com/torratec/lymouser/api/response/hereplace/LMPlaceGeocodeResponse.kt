/*
 * Models a geocode reply that Gson reads: the items array holds matches, each with an address, a
 * lat/lng position, a bounding box and match scores. The nested classes mirror the nested JSON
 * objects one to one. Every field is a nullable var defaulting to null, so a missing key leaves
 * null instead of failing the parse. Each nested class is Serializable, so an item can be
 * serialized together with its parts.
 */
package com.torratec.lymouser.api.response.hereplace

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import java.io.Serializable

class LMPlaceGeocodeResponse : LMBaseResponse() {
    /**
     * One geocode match, where position is a single point and mapView is a box around it, and both
     * are kept as separate objects.
     */
    class PlaceGeocodeItem : Serializable {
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
        @SerializedName("address")
        var address: PlaceGeocodeAddress? = null

        @Expose
        @SerializedName("position")
        var position: PlaceGeocodePosition? = null

        @Expose
        @SerializedName("mapView")
        var mapView: PlaceGeocodeMapView? = null

        @Expose
        @SerializedName("scoring")
        var scoring: PlaceGeocodeScoring? = null
    }

    class PlaceGeocodeAddress : Serializable {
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
        @SerializedName("subdistrict")
        var subdistrict: String? = null

        @Expose
        @SerializedName("street")
        var street: String? = null

        @Expose
        @SerializedName("postalCode")
        var postalCode: String? = null
    }

    class PlaceGeocodePosition : Serializable {
        @Expose
        @SerializedName("lat")
        var lat: Double? = null

        @Expose
        @SerializedName("lng")
        var lng: Double? = null
    }

    /**
     * The west, south, east and north edges of the box around the match; any of them may be null.
     */
    class PlaceGeocodeMapView : Serializable {
        @Expose
        @SerializedName("west")
        var west: Double? = null

        @Expose
        @SerializedName("south")
        var south: Double? = null

        @Expose
        @SerializedName("east")
        var east: Double? = null

        @Expose
        @SerializedName("north")
        var north: Double? = null
    }

    /**
     * queryScore holds one overall score, while fieldScore breaks the scores out by address field.
     */
    class PlaceGeocodeScoring : Serializable {
        @Expose
        @SerializedName("queryScore")
        var queryScore: Double? = null

        @Expose
        @SerializedName("fieldScore")
        var fieldScore: PlaceGeocodeFieldScore? = null
    }

    class PlaceGeocodeFieldScore : Serializable {
        @Expose
        @SerializedName("city")
        var city: Double? = null

        /**
         * Holds a list because the JSON gives one score per street; it is null when the key is
         * absent and may also be empty.
         */
        @Expose
        @SerializedName("streets")
        var streets: List<Double>? = null

        @Expose
        @SerializedName("postalCode")
        var postalCode: Double? = null

        @Expose
        @SerializedName("state")
        var state: Double? = null
    }

    /**
     * The top-level items key; it is null if the reply omits it, so check for null before
     * iterating.
     */
    @Expose
    @SerializedName("items")
    var items: List<PlaceGeocodeItem>? = null
}
