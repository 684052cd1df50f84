/*
 * Booking request built before asking for a ride. It carries vehicle and payment choices, account
 * type, candidate drivers, zone and route, each under an explicit JSON key. Nested LMDriver and
 * LMRouteInfo objects are serialized inside the body, and nullable fields left null are dropped
 * under Gson's default settings.
 */
package com.torratec.lymouser.api.request.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.models.LMRouteInfo

class LMRequestBuildRequest : LMBaseRequest() {
    @SerializedName("vehicleTypeId")
    @Expose
    var vehicleTypeId: Int? = null

    @SerializedName("vehicleCategoryId")
    @Expose
    var vehicleCategoryId: Int? = null

    @SerializedName("isTaxi")
    @Expose
    var isTaxi: Boolean? = null

    @SerializedName("isVan")
    @Expose
    var isVan: Boolean? = null

    @SerializedName("paymentTypeId")
    @Expose
    var paymentTypeId: Int? = null

    @SerializedName("orderBy")
    @Expose
    var orderBy: String? = null

    @SerializedName("accountType")
    @Expose
    var accountType: Int? = null

    /**
     * Full driver objects, whereas autopickDriverIds and driverIds below carry only id strings.
     */
    @SerializedName("nearByDetails")
    @Expose
    var nearByDetails: List<LMDriver>? = null

    @SerializedName("autopickDriverIds")
    @Expose
    var autopickDriverIds: List<String>? = null

    @SerializedName("driverIds")
    @Expose
    var driverIds: List<String>? = null


    /**
     * The only non-null field here. It defaults to false, so it is always present in the body.
     */
    @SerializedName("isPreferredPickUp")
    @Expose
    var isPreferredPickUp: Boolean = false

    @SerializedName("zoneId")
    @Expose
    var zoneId: Int? = null

    @SerializedName("riderIncentiveId")
    @Expose
    var riderIncentiveId: String? = null

    @SerializedName("cassandraId")
    @Expose
    var cassandraId: String? = null

    @SerializedName("exitId")
    @Expose
    var exitId: String? = null


    @SerializedName("routeInfo")
    @Expose
    var routeInfo: LMRouteInfo? = null
}
