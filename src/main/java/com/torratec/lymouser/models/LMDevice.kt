/*
 * Serializable set of device property strings plus a nullable integer sdk; every field starts null
 * until assigned.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMDevice : Serializable {
    var board: String? = null
    var brand: String? = null
    var display: String? = null
    var id: String? = null
    var host: String? = null
    var manuFacturer: String? = null
    var model: String? = null
    var sdk: Int? = null
    var serial: String? = null
    var type: String? = null
}
