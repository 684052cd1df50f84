/*
 * Describes one participant in a split fare as Gson-mapped fields: identity, contact, image,
 * currency, price range and status.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class LMSplitFareUser : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null


    @SerializedName("userId")
    @Expose
    var userId: String? = null

    @SerializedName("imageId")
    @Expose
    var imageId: Int = 0

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    @SerializedName("isUser")
    @Expose
    var isUser: Boolean= false

    @SerializedName("currency")
    @Expose
    var currency: String? = null

    /**
     * Defaults to the string "0.00", which is kept when the JSON omits priceRange; an explicit
     * JSON null replaces it with null.
     */
    @Expose
    @SerializedName("priceRange")
    var priceRange: String? = "0.00"

    @Expose
    @SerializedName("status")
    var status: Int?=null



}
