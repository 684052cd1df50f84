/*
 * Serializable record of one device event, holding its type, timing, position as strings, trip and
 * a free-form extra string. The nested DeviceInfoExtras gathers hardware, network, GPS, root and
 * battery details. Only isGpsEnabled and isDeviceRooted start as false, and every other field
 * starts as null.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class DeviceInfo : Serializable {
    var eventType: String? = null
    var userType: String? = null
    var recorded_at: Long? = null
    var latitude: String? = null
    var latency: Long? = null
    var longitude: String? = null
    var deviceType: String? = null
    var tripId: String? = null
    var extra: String? = null

    class DeviceInfoExtras : Serializable {
        var manufacturer: String? = null
        var product: String? = null
        var device: String? = null
        var deviceModal: String? = null
        var osVersion: String? = null
        var isNetworkAvailable: Boolean? = null
        var networkType: String? = null
        var isWifiEnabled: Boolean? = null
        var isGpsEnabled: Boolean? = false
        var isDeviceRooted: Boolean? = false
        var phoneType: String? = null
        var country: String? = null
        var netWorkOperator: String? = null
        var batteryPercentage: String? = null
        var batteryHealth: String? = null
    }
}
