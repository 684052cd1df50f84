/*
 * Maps the JSON body of a trip list. The data object holds a list of trip summaries plus account
 * types that sort LMGroup entries into business, family, general and personal lists. Each Trip
 * carries its locations, fare, split shares, group, user and lost-item charge, using lighter
 * nested types than LMTripDetailsResponse. All nested classes are inner, so each instance keeps a
 * reference to an enclosing LMTripResponse.
 */
package com.torratec.lymouser.api.response.trip

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMTripFare
import com.torratec.lymouser.models.LMUserData
import java.io.Serializable

class LMTripResponse : LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data : Serializable {

        /**
         * Null when the key is absent, and an empty list when the payload sends an empty array.
         */
        @Expose
        @SerializedName("trips")
        var trips: List<Trip>? = null

        /**
         * Returned alongside the trips so the group lists arrive in the same response.
         */
        @Expose
        @SerializedName("accountTypes")
        var accountTypes: AccountTypes? = null
    }

    inner class Trip : Serializable {
        @Expose
        @SerializedName("id")
        var id: String? = null

        @Expose
        @SerializedName("bookingTime")
        var bookingTime: String? = null

        /**
         * Exposed here on each trip, whereas the details response keeps its currency field
         * unannotated.
         */
        @Expose
        @SerializedName("currency")
        var currency: String? = null

        @Expose
        @SerializedName("dropOff")
        var dropOff: LMLocation? = null

        /**
         * Uses LMTripFare, not the LMFareDetails model from the details response.
         */
        @Expose
        @SerializedName("fare")
        var fare: LMTripFare? = null

        @Expose
        @SerializedName("pickUp")
        var pickUp: LMLocation? = null

        @Expose
        @SerializedName("splitFare")
        var splitFare: List<SplitFare>? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        /**
         * Names the account group the trip was booked under, with its id and numeric type.
         */
        @Expose
        @SerializedName("group")
        var group: Group? = null

        @Expose
        @SerializedName("user")
        var user: LMUserData? = null

        @Expose
        @SerializedName("via")
        var via: List<LMLocation>? = null

        @Expose
        @SerializedName("lostItem")
        var lostItem: LostItem? = null
    }

    inner class SplitFare: Serializable {

        /**
         * Held as a String, so a numeric JSON value arrives as text. The details response's
         * SplitFareUser stores the same key as a Double.
         */
        @Expose
        @SerializedName("amount")
        var amount: String? = null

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

    /**
     * Same keys as LMTripDetailsResponse.LostItem, but a distinct type, so instances cannot be
     * passed between the two.
     */
    inner class LostItem: Serializable {
        @Expose
        @SerializedName("charge")
        var charge: Double? = null

        @Expose
        @SerializedName("currency")
        var currency: String? = null
    }

    inner class Group: Serializable {
        @Expose
        @SerializedName("accountId")
        var accountId: String? = null

        /**
         * Raw Int code for the kind of account. Its values are not interpreted in this file.
         */
        @Expose
        @SerializedName("accountType")
        var accountType: Int? = null

        @Expose
        @SerializedName("groupName")
        var groupName: String? = null
    }

    /**
     * Each list maps to its own key and stays null when that key is absent, so callers must check
     * every list separately.
     */
    inner class AccountTypes: Serializable {
        @Expose
        @SerializedName("businessGroup")
        var businessGroup: List<LMGroup>? = null

        @Expose
        @SerializedName("familyGroup")
        var familyGroup: List<LMGroup>? = null

        @Expose
        @SerializedName("groups")
        var groups: List<LMGroup>? = null

        @Expose
        @SerializedName("personal")
        var personal: List<LMGroup>? = null
    }


}
