/*
 * Pairs a language id with a name as one Serializable value.
 */
package com.torratec.lymouser.models

import java.io.Serializable

class LMTranslationBaseModel : Serializable {
    var languageId: Int = 0
    var name: String? = null
}
