/*
 * Describes a user's account under data. It holds the active LMGroup and several group
 * collections, money figures with their currencies, status flags and counts, and a small UserData
 * profile of image, name and rating. Some fields start with a default such as false, 0 or "0.00",
 * and the rest start null.
 */
package com.torratec.lymouser.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.models.LMGroup
import java.io.Serializable

class LMUserAccountResponse : LMBaseResponse() {

    @SerializedName("data")
    @Expose
    var data: LMUserAccount? = null

    inner class LMUserAccount : Serializable {

        @SerializedName("activeAccount")
        @Expose
        var activeAccount: LMGroup? = null

        @SerializedName("businessGroup")
        @Expose
        var businessGroup: List<LMGroup>? = null

        /**
         * Unlike businessGroup, familyGroup and personal, this is a single LMGroup, not a list.
         */
        @SerializedName("corporateGroup")
        @Expose
        var corporateGroup: LMGroup? = null

        @SerializedName("currency")
        @Expose
        var currency: String? = null

        @SerializedName("familyGroup")
        @Expose
        var familyGroup: List<LMGroup>? = null

        @SerializedName("groups")
        @Expose
        var groups: List<LMGroup>? = null

        @SerializedName("pendingAmountCurrency")
        @Expose
        var pendingAmountCurrency: String? = null

        @SerializedName("personal")
        @Expose
        var personal: List<LMGroup>? = null

        @SerializedName("riderReferralAmount")
        @Expose
        var riderReferralAmount: Double? = null

        @SerializedName("shouldActivateIncentive")
        @Expose
        var shouldActivateIncentive: Boolean = false

        @SerializedName("userData")
        @Expose
        var userData: UserData? = null

        @SerializedName("isCardAdded")
        @Expose
        var isCardAdded: Boolean? = false

        @SerializedName("invitationCount")
        @Expose
        var invitationCount: Int? = 0

        /**
         * Kept as a String, so the amount arrives already formatted, e.g. "0.00", and is not
         * handled as a number here. Its currency comes from pendingAmountCurrency.
         */
        @SerializedName("pendingAmount")
        @Expose
        var pendingAmount: String? = "0.00"

        /**
         * This is an Int, not a Boolean, despite the is prefix, and it defaults to 0.
         */
        @SerializedName("isOneSignalSubscribed")
        @Expose
        var isOneSignalSubscribed: Int? = 0
    }

    inner class UserData : Serializable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("overallRating")
        @Expose
        var overallRating: Float? = 0f
    }
}
