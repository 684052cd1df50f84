package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.models.LMCard
import java.io.Serializable

/**
 * Reply of userAccountDetails: one account (personal, family, business or group) with its
 * organiser, members and the organiser's cards.
 */
class LMGroupDetailsResponse : LMBaseResponse() {
    @SerializedName("data")
    @Expose
    var data: Data? = null

    class Data : Serializable {
        @SerializedName("id")
        @Expose
        var id: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        /**
         * 1 personal, 2 family, 3 business, 4 group.
         */
        @SerializedName("accountType")
        @Expose
        var accountType: Int? = null

        /**
         * The admin of the account; the admin layout is shown when its id is the user's own id.
         */
        @SerializedName("organiser")
        @Expose
        var organiser: Organiser? = null

        @SerializedName("members")
        @Expose
        var members: List<Member>? = null

        /**
         * Card the account pays with; null for cash.
         */
        @SerializedName("paymentMethodId")
        @Expose
        var paymentMethodId: String? = null

        @SerializedName("userPaymentMethods")
        @Expose
        var userPaymentMethods: List<UserPaymentMethod>? = null

        /**
         * 1 when the cash option is offered.
         */
        @SerializedName("isUserEnableCash")
        @Expose
        var isUserEnableCash: Int? = null
    }

    class Member : Serializable {
        @SerializedName("id")
        @Expose
        var id: String? = null

        /**
         * Null while the invited mobile has no registered user.
         */
        @SerializedName("userId")
        @Expose
        var userId: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("mobile")
        @Expose
        var mobile: String? = null

        /**
         * 0 pending, 1 accepted, 2 rejected.
         */
        @SerializedName("status")
        @Expose
        var status: Int? = null

        @SerializedName("isUserEnableCash")
        @Expose
        var isUserEnableCash: Int? = null

        /**
         * 1 cash, 2 pay by admin.
         */
        @SerializedName("prefPaymentMode")
        @Expose
        var prefPaymentMode: Int? = null
    }

    class UserPaymentMethod : Serializable {
        @SerializedName("id")
        @Expose
        var id: String? = null

        @SerializedName("providerReference")
        @Expose
        var providerReference: String? = null

        @SerializedName("responseData")
        @Expose
        var responseData: LMCard? = null

        @SerializedName("expiryStatus")
        @Expose
        var expiryStatus: Boolean? = null
    }
}
