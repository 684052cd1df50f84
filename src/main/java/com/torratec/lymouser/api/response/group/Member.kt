package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A member of a newly created account (element of Data.members).
 */
data class Member(
    @SerializedName("id")
    val id: String?,
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("mobile")
    val mobile: String?,
    /**
     * 0 pending, 1 accepted, 2 rejected.
     */
    @SerializedName("status")
    val status: Int?
) : Serializable
