/*
 * Identifies a trip to cancel and an amount, both as nullable strings.
 */
package com.torratec.lymouser.api.request.booking

import com.torratec.lymouser.api.request.LMBaseRequest

class LMCancelTripRequest : LMBaseRequest() {
    var tripId: String? = null
    var amount: String? = null
}
