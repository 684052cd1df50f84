/*
 * Immutable group record parsed from JSON, with organiser, member list, payment type and card
 * reference. Only members is declared nullable, and image is typed Any, so callers must check its
 * actual type before use.
 */
package com.torratec.lymouser.api.response.group

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Data(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("image")
    val image: Any,
    @SerializedName("organiser")
    val organiser: Organiser,
    @SerializedName("members")
    val members: List<Member>?,
    @SerializedName("paymentType")
    val paymentType: PaymentType,
    @SerializedName("cardReference")
    val cardReference: String
): Serializable
