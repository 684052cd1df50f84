/*
 * Holds one driver-and-vehicle record as Gson reads it from JSON, with the route, ETA, fare and
 * pricing numbers that come with it, plus two flags that have no JSON key of their own. Each
 * annotated property maps to the key named in its annotation, not to its Kotlin name. Fields whose
 * key is missing keep their initializer, which is null for most. The class is Serializable, and
 * every field is a String or boxed value, so the whole object can go through Java serialization.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every property has an initializer, so Kotlin generates a no-argument constructor and those
 * initial values are in place before Gson fills fields from JSON.
 */
class LMDriver : Serializable {

    @SerializedName("amount")
    @Expose
    var amount: String? = null

    @SerializedName("currency")
    @Expose
    var currency: String? = null

    @SerializedName("distance")
    @Expose
    var distance: Double? = null

    @SerializedName("duration")
    @Expose
    var duration: Double? = null

    @SerializedName("durationTraffic")
    @Expose
    var durationTraffic: Double? = null

    @SerializedName("driverID")
    @Expose
    var driverID: String? = null

    /**
     * The JSON key is the upper-case ETA, so renaming this property leaves the mapping intact
     * while editing the annotation changes it.
     */
    @SerializedName("ETA")
    @Expose
    var eTA: Int? = null

    @SerializedName("ETAUnit")
    @Expose
    var eTAUnit: String? = null

    @SerializedName("fName")
    @Expose
    var fName: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("isTopDriver")
    @Expose
    var isTopDriver: Boolean? = null

    @SerializedName("lName")
    @Expose
    var lName: String? = null

    @SerializedName("latitude")
    @Expose
    var latitude: Double? = null

    @SerializedName("longitude")
    @Expose
    var longitude: Double? = null

    /**
     * Non-null with a 0.0 start, so a response without a rating key yields 0.0 instead of null.
     */
    @SerializedName("rating")
    @Expose
    var rating: Double = 0.toDouble()

    @SerializedName("vehicleId")
    @Expose
    var vehicleId: String? = null

    @SerializedName("vehicleImage")
    @Expose
    var vehicleImage: String? = null

    /**
     * Gson treats the annotation as one literal key, dot included, so this fills only from a flat
     * key spelled vehicle.wifiEnabled, not from wifiEnabled inside a nested vehicle object; the
     * same holds for every dotted key in this class.
     */
    @SerializedName("vehicle.wifiEnabled")
    @Expose
    var vehicleWifiEnabled: Int? = null

    /**
     * A Boolean, unlike the Int vehicleWifiEnabled above, so Gson reads it only from true or
     * false, or their string forms, and not from 0 or 1.
     */
    @SerializedName("wifiEnabled")
    @Expose
    var wifiEnabled: Boolean = false

    @SerializedName("vehicleCategoryId")
    @Expose
    var vehicleCategoryId: Int? = null

    @SerializedName("vehicleTypeName")
    @Expose
    var vehicleTypeName: String? = null

    @SerializedName("vehicleModelName")
    @Expose
    var vehicleModelName: String? = null

    @SerializedName("vehicleMakeName")
    @Expose
    var vehicleMakeName: String? = null

    @SerializedName("vehicleName")
    @Expose
    var vehicleName: String? = null

    @SerializedName("vehicleTypeImage")
    @Expose
    var vehicleTypeImage: Int? = null

    @SerializedName("vehicleYear")
    @Expose
    var vehicleYear: Int? = null

    @SerializedName("level")
    @Expose
    var level: Int? = null

    @SerializedName("driverValue")
    @Expose
    var driverValue: Int? = null

    /**
     * Non-null and 0 by default, so an absent key still gives a usable count without a null check.
     */
    @SerializedName("blockedCount")
    @Expose
    var blockedCount: Int = 0

    @SerializedName("avsNumber")
    @Expose
    var avsNumber: String? = null

    @SerializedName("proofNumber")
    @Expose
    var proofNumber: String? = null

    @SerializedName("colorCode")
    @Expose
    var colorCode: String? = null

    /**
     * isTaxi is an Int while isVan and isUndefined are Booleans, so each flag's JSON value must
     * match its own declared type.
     */
    @SerializedName("isTaxi")
    @Expose
    var isTaxi: Int? = null

    @SerializedName("isUndefined")
    @Expose
    var isUndefined: Boolean = false

    @SerializedName("zoneVehicleTypeId")
    @Expose
    var zoneVehicleTypeId: Int? = null

    @SerializedName("tripDuration")
    @Expose
    var tripDuration: Long? = null

    @SerializedName("ETAinSEC")
    @Expose
    var ETAinSEC: Long? = null

    @SerializedName("tripDistance")
    @Expose
    var tripDistance: Double? = null

    @SerializedName("originalPricePerKm")
    @Expose
    var originalPricePerKm: Double? = null

    @SerializedName("discountedPricePerkm")
    @Expose
    var discountedPricePerkm: Double? = null

    @SerializedName("totalEstimatedPrice")
    @Expose
    var totalEstimatedPrice: Double? = null

    /**
     * Another literal dotted key, matched only as a flat name.
     */
    @SerializedName("vehicle.plateNumber")
    @Expose
    var vehiclePlateNumber: String? = null

    var isRequested: Boolean = false

    var isBooked: Boolean = false

    @SerializedName("initialCalculatedFare")
    @Expose
    var initialCalculatedFare: Double? = null


    @SerializedName("initialBasePrice")
    @Expose
    var initialBasePrice: Double? = null


    @SerializedName("extraBasePrice")
    @Expose
    var extraBasePrice: Double? = null


    @SerializedName("extraBasePriceMinutes")
    @Expose
    var extraBasePriceMinutes: Double? = null


    @SerializedName("extraBasePriceCharge")
    @Expose
    var extraBasePriceCharge: Double? = null


    @SerializedName("startFare")
    @Expose
    var startFare: Double? = null


    @SerializedName("waitingRate")
    @Expose
    var waitingRate: Double? = null


    @SerializedName("freeWaitingTime")
    @Expose
    var freeWaitingTime: Int? = null


    @SerializedName("timeInTraffic")
    @Expose
    var timeInTraffic: Int? = null


    @SerializedName("timeInTrafficRate")
    @Expose
    var timeInTrafficRate: Double? = null


    @SerializedName("timeInTrafficFare")
    @Expose
    var timeInTrafficFare: Double? = null


    @SerializedName("distanceRate")
    @Expose
    var distanceRate: Double? = null


    @SerializedName("isPreferredPickUpCharges")
    @Expose
    var isPreferredPickUpCharges: Double? = null


    @SerializedName("durationTrafficSeconds")
    @Expose
    var durationTrafficSeconds: Int? = null


    @SerializedName("minimumFare")
    @Expose
    var minimumFare: Double? = null

    @SerializedName("distanceFare")
    @Expose
    var distanceFare: Double? = null

    @SerializedName("minimumFareApplied")
    @Expose
    var minimumFareApplied: Boolean? = null


    /**
     * Starts at 0 rather than null, so a response without this key reads as 0 percent.
     */
    @SerializedName("completionPercentage")
    @Expose
    var completionPercentage: Int? = 0

    @SerializedName("minimumPrice")
    @Expose
    var minimumPrice: Double? = null

    @SerializedName("maximumPrice")
    @Expose
    var maximumPrice: Double? = null

    /**
     * Starts true, so rating stays allowed unless the JSON sends false or an explicit null.
     */
    @SerializedName("allowRating")
    @Expose
    var allowRating: Boolean? = true


    /**
     * A literal dotted key, not a path into a nested PriceListDetails object.
     */
    @SerializedName("PriceListDetails.taxiDiscountPrice")
    @Expose
    var priceListDetailsTaxiDiscountPrice: Double? = null

    @SerializedName("vehicle.vehicleModelId")
    @Expose
    var vehicleVehicleModelId: Int? = null


    @SerializedName("vehicle.vehicleMakeId")
    @Expose
    var vehicleVehicleMakeId: Int? = null

    /**
     * isVan starts false and isEcoFriendly starts at 0, so a missing key for either reads as the
     * negative case.
     */
    @SerializedName("isVan")
    @Expose
    var isVan: Boolean? = false

    @SerializedName("isEcoFriendly")
    @Expose
    var isEcoFriendly: Int = 0


    @SerializedName("vehicle.vehicleMakeModelId")
    @Expose
    var vehicleVehicleMakeModelId: String? = null
}
