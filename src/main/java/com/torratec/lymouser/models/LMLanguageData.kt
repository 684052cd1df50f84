package com.torratec.lymouser.models

import androidx.annotation.DrawableRes
import java.io.Serializable

/**
 * One entry of the language picker.
 */
class LMLanguageData : Serializable {
    /**
     * English name, e.g. "French".
     */
    var name: String? = null

    /**
     * ISO code, e.g. "fr".
     */
    var code: String? = null

    @DrawableRes
    var flag: Int = 0
}
