/*
 * Names the trip whose drop-off changes and the new LMLocation to use.
 */
package com.torratec.lymouser.api.request.booking

import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.models.LMLocation

class LMUpdateDestinationRequest : LMBaseRequest() {
    var tripId: String? = null
    var dropOff: LMLocation? = null
}
