package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in rider as the backend returns it (validateOTP, userRegister, getProfile,
 * editProfile) and as LMPreference stores it in JSON.
 */
class LMUserData : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    /**
     * Salutation, e.g. "Mr".
     */
    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("fName")
    @Expose
    var fName: String? = null

    @SerializedName("lName")
    @Expose
    var lName: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    /**
     * Full number with dial code, e.g. "+41791234567".
     */
    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    /**
     * Dial code, e.g. "+41".
     */
    @SerializedName("mobileCountryCode")
    @Expose
    var mobileCountryCode: String? = null

    /**
     * The number without its dial code.
     */
    @SerializedName("mobileExceptCode")
    @Expose
    var mobileExceptCode: String? = null

    /**
     * Date of birth as "yyyy-MM-dd".
     */
    @SerializedName("dob")
    @Expose
    var dob: String? = null

    /**
     * Profile picture URL.
     */
    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("apiToken")
    @Expose
    var apiToken: String? = null

    @SerializedName("sessionId")
    @Expose
    var sessionId: String? = null

    /**
     * Custom token for FirebaseAuth.signInWithCustomToken.
     */
    @SerializedName("firebaseToken")
    @Expose
    var firebaseToken: String? = null

    /**
     * 1 personal, 2 family, 3 business, 4 group. 0 when absent.
     */
    @SerializedName("activeAccountType")
    @Expose
    var activeAccountType: Int = 0

    @SerializedName("preferredRouteCount")
    @Expose
    var preferredRouteCount: Int = 0

    /**
     * 1 when the rider shares the live location.
     */
    @SerializedName("realTimeLocation")
    @Expose
    var realTimeLocation: Int = 0

    @SerializedName("overallRating")
    @Expose
    var overallRating: Double? = null

    @SerializedName("createdAt")
    @Expose
    var createdAt: CreatedAt? = null

    /**
     * Kept as the JSON the server sends (any shape) and stored as text by
     * LMUtils.setNotificationPreference.
     */
    @SerializedName("notificationPreferences")
    @Expose
    var notificationPreferences: Any? = null

    /**
     * Welcome bonus granted at registration; null when there is none.
     */
    @SerializedName("goldenCoupon")
    @Expose
    var goldenCoupon: GoldenCoupon? = null

    /**
     * Plain nested class: it travels alone in an Intent extra ("BONUS_DATA").
     */
    class GoldenCoupon : Serializable {
        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("description")
        @Expose
        var description: String? = null
    }

    /**
     * Registration date, as in {"date": "yyyy-MM-dd HH:mm:ss", ...}.
     */
    class CreatedAt : Serializable {
        @SerializedName("date")
        @Expose
        var date: String? = null

        @SerializedName("timezone")
        @Expose
        var timezone: String? = null
    }
}
