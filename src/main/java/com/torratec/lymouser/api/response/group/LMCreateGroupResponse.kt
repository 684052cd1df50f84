/*
 * Immutable result of creating a group, with status code, message, the new group's Data and a
 * Page, all declared non-null.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LMCreateGroupResponse(
    @SerializedName("statusCode")
    val statusCode: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: Data,
    @SerializedName("page")
    val page: Page
):Serializable
