/*
 * Groups the Element entries that make up one row of an ETAResponse.
 */
package com.torratec.lymouser.api.response.eta

import java.io.Serializable

class Row : Serializable {
    var elements: Array<Element>? = null
    override fun toString(): String {
        return "ClassPojo [elements = $elements]"
    }
}
