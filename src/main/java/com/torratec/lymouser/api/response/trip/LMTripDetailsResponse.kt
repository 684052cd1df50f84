/*
 * Describes the JSON body of one trip's details as Gson-mapped fields. The response holds an
 * optional data object, and that object nests driver, review, lost-item, split-fare, vehicle and
 * cancellation-fare objects declared here, alongside shared models for locations, fare and
 * payment. Every nested class is inner, so creating one by hand needs an enclosing response
 * instance, as in response.Data(). Keys map through SerializedName, and the nullable types allow
 * keys that are absent or null in the payload.
 */
package com.torratec.lymouser.api.response.trip

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMFareDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMTripPayment
import com.torratec.lymouser.models.LMVehicleType
import java.io.Serializable

class LMTripDetailsResponse: LMBaseResponse() {
    /**
     * Holds the whole trip payload and stays null when the body has no data key.
     */
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data: Serializable {

        @Expose
        @SerializedName("status")
        var status: Int? = 0

        @Expose
        @SerializedName("bookingTime")
        var bookingTime: String? = null

        @Expose
        @SerializedName("driver")
        var driver: DriverDetails? = null

        @Expose
        @SerializedName("userReview")
        var userReview: UserReview? = null

        /**
         * Typed as Any, so Gson builds each element from its JSON shape: objects become generic
         * maps, arrays become lists, and numbers become Double. Callers must cast these elements
         * instead of reading typed fields.
         */
        @Expose
        @SerializedName("driverReview")
        var driverReview: List<Any?>? = null

        @Expose
        @SerializedName("dropOff")
        var dropOff: LMLocation? = null

        @Expose
        @SerializedName("fare")
        var fare: LMFareDetails? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        /**
         * Kept as a raw Int instead of a Boolean, so a number such as 1 is stored as is. Vehicle
         * keeps its own separate, non-null isTaxi.
         */
        @Expose
        @SerializedName("isTaxi")
        var isTaxi: Int? = 0

        @Expose
        @SerializedName("level")
        var level: Int? = null

        @Expose
        @SerializedName("lostItem")
        var lostItem: LostItem? = null

        @Expose
        @SerializedName("avsNumber")
        var avsNumber: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        @Expose
        @SerializedName("payment")
        var payment: LMTripPayment? = null

        @Expose
        @SerializedName("pickUp")
        var pickUp: LMLocation? = null

        /**
         * Both the list of split shares and tripUser below use SplitFareUser, so one trip's user
         * and its split participants share the same fields.
         */
        @Expose
        @SerializedName("splitFare")
        var splitFare: List<SplitFareUser>? = null

        @Expose
        @SerializedName("tripUser")
        var tripUser: SplitFareUser? = null

        @Expose
        @SerializedName("tripMapImage")
        var tripMapImage: String? = null

        @Expose
        @SerializedName("vehicle")
        var vehicle: Vehicle? = null

        @Expose
        @SerializedName("vehicleType")
        var vehicleType: LMVehicleType? = null

        @Expose
        @SerializedName("via")
        var via: List<LMLocation>? = null

        /**
         * These two fields carry no Expose or SerializedName. If the Gson instance excludes
         * unannotated fields, they are skipped. Otherwise they are matched by their field names as
         * JSON keys.
         */
        var currency: String? = null

        var cancelFare: CancelFare? = null
    }

    /**
     * Amounts and times are held as text, not numbers, so any arithmetic needs parsing first. The
     * two flags record whether the fare was raised to a minimum fare or to a minimum time charge.
     */
    inner class CancelFare : Serializable {
        var cancelTypeSlug: String? = ""
        var time: String? = ""
        var timeRate: String? = ""
        var minFare: String? = ""
        var finalFare: String? = ""
        var reducedToMininumFare: Boolean? = false
        var reducedToMininumTimeCharge: Boolean? = false
        var additionalCharge: String? = ""
        var currency: String? = ""
        var timeFare: String? = ""
    }

    /**
     * Pairs a numeric charge with its currency code. LMTripResponse declares its own identical but
     * separate LostItem type.
     */
    inner class LostItem: Serializable {
        @Expose
        @SerializedName("charge")
        var charge: Double? = null

        @Expose
        @SerializedName("currency")
        var currency: String? = null
    }

    /**
     * The amount here is a Double, whereas LMTripResponse.SplitFare keeps amount as a String.
     * Copying between the two types needs a conversion.
     */
    inner class SplitFareUser: Serializable {
        @Expose
        @SerializedName("amount")
        var amount: Double? = null

        @Expose
        @SerializedName("fName")
        var fName: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("lName")
        var lName: String? = null

        @Expose
        @SerializedName("title")
        var title: String? = null
    }

    inner class Vehicle: Serializable {
        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        @Expose
        @SerializedName("plateNumber")
        var plateNumber: String? = null

        /**
         * Non-null and unannotated, unlike the nullable, exposed isTaxi on Data.
         */
        var isTaxi: Int = 0
    }

    /**
     * The snake_case keys created_at and updated_at map to camelCase fields. Both timestamps stay
     * raw strings and are not parsed into dates.
     */
    inner class UserReview: Serializable {
        @Expose
        @SerializedName("created_at")
        var createdAt: String? = null

        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("rating")
        var rating: Int? = null

        @Expose
        @SerializedName("review")
        var review: String? = null

        @Expose
        @SerializedName("reviewedBy")
        var reviewedBy: String? = null

        @Expose
        @SerializedName("tripId")
        var tripId: String? = null

        @Expose
        @SerializedName("updated_at")
        var updatedAt: String? = null

        @Expose
        @SerializedName("userId")
        var userId: String? = null
    }

}
