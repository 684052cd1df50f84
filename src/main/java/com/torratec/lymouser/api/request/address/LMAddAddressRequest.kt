/*
 * Address payload with an id, name, address text, city, landmark, type and coordinates, each under
 * the same-named JSON key and null until set.
 */
package com.torratec.lymouser.api.request.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

class LMAddAddressRequest : LMBaseRequest() {

    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("address")
    @Expose
    var address: String? = null

    @SerializedName("city")
    @Expose
    var city: String? = null

    @SerializedName("landmarkId")
    @Expose
    var landmarkId: Int? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    /**
     * The coordinates are boxed Doubles that default to null, unlike LMPickupZoneRequest, which
     * starts its coordinates at 0.0.
     */
    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null
}
