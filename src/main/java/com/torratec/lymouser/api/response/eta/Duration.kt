/*
 * Holds a duration as display text and a raw value, both kept as strings.
 */
package com.torratec.lymouser.api.response.eta

import java.io.Serializable

class Duration : Serializable {
    var text: String? = null
    var value: String? = null
    override fun toString(): String {
        return "ClassPojo [text = $text, value = $value]"
    }
}
