package com.torratec.lymouser.models

import java.io.Serializable

/**
 * The rider's last known position, written to Firebase under _userLocation/{userId}. No-arg
 * constructor and mutable fields for Firebase mapping.
 */
class LMUserLocation : Serializable {
    var latitude: Double? = null
    var longitude: Double? = null
}
