/*
 * Describes a search for nearby drivers: route, sort order, vehicle filters, zone, payment type
 * and drivers to exclude. Nullable fields stay unset unless the caller assigns them, while
 * autoPick and isPreferredPickUp always hold a value.
 */
package com.torratec.lymouser.api.request.node

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMOption
import com.torratec.lymouser.models.LMRouteInfo

class LMGetNearDriverRequest : LMBaseRequest() {
    @SerializedName("orderBy")
    @Expose
    var orderBy: String? = null

    @SerializedName("routeInfo")
    @Expose
    var routeInfo: LMRouteInfo? = null

    /**
     * Defaults to 0, so this key has a value even when the caller never sets it.
     */
    @SerializedName("autoPick")
    @Expose
    var autoPick: Int = 0

    @SerializedName("options")
    @Expose
    var options: ArrayList<LMOption>? = null

    @SerializedName("zoneId")
    @Expose
    var zoneId: Int? = null

    @SerializedName("isTaxi")
    @Expose
    var isTaxi: Boolean? = null

    @SerializedName("isVan")
    @Expose
    var isVan: Boolean? = null

    @SerializedName("isPreferredPickUp")
    @Expose
    var isPreferredPickUp: Boolean = false

    /**
     * Identifiers of drivers to leave out of the result.
     */
    @SerializedName("blockDrivers")
    @Expose
    var blockDrivers:ArrayList<String>? = null

    @SerializedName("paymentTypeId")
    @Expose
    var paymentTypeId: Int? = null


    @SerializedName("vehicleCategoryId")
    @Expose
    var vehicleCategoryId:Int? = null
}
