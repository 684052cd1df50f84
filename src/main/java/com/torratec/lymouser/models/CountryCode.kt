/*
 * Country entry for Gson, with each field mapped to its JSON key and marked @Expose, so it is kept
 * even when Gson serializes exposed fields only. Both constructors leave any field they are not
 * given as null.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CountryCode : Serializable {
    @SerializedName("code")
    @Expose
    var code: String? = null

    @SerializedName("dial_code")
    @Expose
    var dial_code: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("flag")
    @Expose
    var flag: String? = null

    constructor()

    constructor(code: String?, dial_code: String?, name: String?, flag: String?) {
        this.code = code
        this.dial_code = dial_code
        this.name = name
        this.flag = flag
    }
}
