/*
 * Holds paging numbers that Gson reads from a response: the total item count and the page limit.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Page(
    @SerializedName("totalCount")
    val totalCount: Int,
    @SerializedName("limit")
    val limit: Int
) : Serializable
