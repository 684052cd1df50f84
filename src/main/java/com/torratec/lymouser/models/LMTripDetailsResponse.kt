/*
 * Groups a trip's status, route, driver, location, cancel status and fare details into one
 * Serializable response.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMTripDetailsResponse : Serializable {
    var status: Long? = null
    var routeInfo: LMRouteInfo? = null
    var driverDetails: DriverDetails? = null
    var _location: LMLocation? = null
    var cancelStatus: Int? = null
    var fareDetails: LMTripSummery? = null
}
