/*
 * One cell of a Row, giving duration, distance, a status and a traffic duration that reuses the
 * Duration type.
 */
package com.torratec.lymouser.api.response.eta

import java.io.Serializable

class Element : Serializable {
    var duration: Duration? = null
    var distance: Distance? = null
    var status: String? = null
    var duration_in_traffic: Duration? = null
    /**
     * duration_in_traffic is not included in the printed text.
     */
    override fun toString(): String {
        return "ClassPojo [duration = $duration, distance = $distance, status = $status]"
    }
}
