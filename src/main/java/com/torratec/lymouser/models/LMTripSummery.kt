/*
 * Summarises a trip's total fare and its pickup and drop-off locations, implementing Serializable
 * directly rather than through LMBaseModel.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMTripSummery : Serializable {

    var totalFare: String? = null

    var pickUp: LMLocation? = null

    var dropOff: LMLocation? = null

    override fun toString(): String {
        return "ClassPojo [totalFare = $totalFare, pickUp = $pickUp, dropOff = $dropOff]"
    }
}
