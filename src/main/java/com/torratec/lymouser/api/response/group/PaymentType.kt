/*
 * Gson fills a payment type from JSON, mapping the snake_case created_at and updated_at keys onto
 * camelCase fields; the timestamps stay raw strings.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PaymentType(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
) : Serializable
