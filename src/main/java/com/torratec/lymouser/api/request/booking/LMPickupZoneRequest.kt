/*
 * Location query payload made of a coordinate pair plus city and country names.
 */
package com.torratec.lymouser.api.request.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

class LMPickupZoneRequest : LMBaseRequest() {
    /**
     * Both coordinates start at 0.0, so an unset position is sent as 0,0 instead of being left
     * out.
     */
    @SerializedName("longitude")
    @Expose
    var longitude: Double? = 0.0

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = 0.0

    @SerializedName("city")
    @Expose
    var city: String? = null

    @SerializedName("country")
    @Expose
    var country: String? = null
}
