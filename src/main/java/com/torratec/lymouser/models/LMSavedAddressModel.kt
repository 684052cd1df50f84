/*
 * Holds one saved address as Gson-mapped fields: id, name, slug, address text, city, coordinates
 * and a landmark id.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LMSavedAddressModel : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("slug")
    @Expose
    var slug: String? = null

    @SerializedName("address")
    @Expose
    var address: String? = null

    @SerializedName("city")
    @Expose
    var city: String? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    /**
     * Non-null with a default of 0, so an address whose JSON lacks landmarkId reads as 0.
     */
    @SerializedName("landmarkId")
    @Expose
    var landmarkId: Int = 0


}
