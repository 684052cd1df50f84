/*
 * Holds common, all-nullable fields that the other request classes inherit, so any subclass can
 * carry user, device, session, paging and filter values beside its own. Gson also writes
 * superclass fields, and with default settings it leaves out nulls, so only the keys that were set
 * are sent. For example, setting just userId and page gives an object with only those two keys.
 * @Expose matters only to a Gson built to require it; a default one writes every field, annotated
 * or not.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class LMBaseRequest : Serializable {
        @Expose
        @SerializedName("userId")
        var userId: String? = null

        @Expose
        @SerializedName("deviceId")
        var deviceId: String? = null

        @Expose
        @SerializedName("version")
        var version: Int? = null

        @Expose
        @SerializedName("deviceType")
        var deviceType: String? = null

        @Expose
        @SerializedName("deviceDetails")
        var deviceDetails: String? = null

        @Expose
        @SerializedName("accountId")
        var accountId: String? = null

        @Expose
        @SerializedName("providerReference")
        var providerReference: String? = null

        @Expose
        @SerializedName("provider")
        var provider: String? = null

        @Expose
        @SerializedName("month")
        var month: Int? = null

        @Expose
        @SerializedName("year")
        var year: Int? = null

        @Expose
        @SerializedName("page")
        var page: Int? = null

        @Expose
        @SerializedName("filterBy")
        var filterBy: String? = null

        @Expose
        @SerializedName("sessionId")
        var sessionId: String? = null

        @Expose
        @SerializedName("versionNumber")
        var versionNumber: Int? = null

        @Expose
        @SerializedName("recievePromoAndOffers")
        var recievePromoAndOffers: Int? = null

        @Expose
        @SerializedName("activeCountry")
        var activeCountry: String? = null

        @Expose
        @SerializedName("bindingType")
        var bindingType: String? = null

        @Expose
        @SerializedName("typeId")
        var typeId: Int? = null
    }
