/*
 * Holds a tip's trip id, amount and payment method id; each starts null.
 */
package com.torratec.lymouser.api.request

class LMTipRequest : LMBaseRequest() {
    var tripId: String? = null
    var amount: String? = null
    var paymentMethodId: String? = null
}
