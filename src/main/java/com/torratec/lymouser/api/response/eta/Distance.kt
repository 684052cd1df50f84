/*
 * Holds a distance as display text and a raw value, both kept as strings.
 */
package com.torratec.lymouser.api.response.eta

import java.io.Serializable

class Distance : Serializable {
    var text: String? = null
    var value: String? = null
    override fun toString(): String {
        return "ClassPojo [text = $text, value = $value]"
    }
}
