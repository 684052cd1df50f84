/*
 * Gson maps a group's organiser JSON object onto these fields, and status is typed Any, so it
 * accepts whatever JSON value arrives.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Organiser(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: Any
) : Serializable
