/*
 * Serializable holder for one nullable name string, null until set.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMCash : Serializable {
    var name: String? = null
}
