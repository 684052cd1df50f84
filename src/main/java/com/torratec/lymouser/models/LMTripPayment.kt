/*
 * Records how a trip was paid, as an Int type plus optional card details, with no Gson annotations
 * on any field.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMTripPayment : LMBaseModel() {

    var details: CardDetails? = null

    var type: Int? = 0

    inner class CardDetails : Serializable {
        var paymentMethod: String? = ""

        var cardSummary: String? = ""

        var cardHolderName: String? = ""

        var userId: String? = ""
    }
}
