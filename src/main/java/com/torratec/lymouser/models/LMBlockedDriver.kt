/*
 * Serializable pair of a driver id and a count that defaults to zero.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMBlockedDriver : Serializable {
    var driverId: String? = null
    var blockedCount: Int? = 0
}
