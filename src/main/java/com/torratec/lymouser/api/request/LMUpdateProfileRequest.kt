/*
 * Profile update payload sent under explicit JSON keys. @JvmField on the name fields stops Kotlin
 * from generating accessors for them, so the hand-written get and set methods below supply them.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMUpdateProfileRequest : LMBaseRequest() {

    @SerializedName("fName")
    @Expose
    @JvmField
    var fName: String? = null

    @SerializedName("lName")
    @Expose
    @JvmField
    var lName: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("dob")
    @Expose
    var dob: String? = null

    fun getfName(): String? {
        return fName
    }

    fun getlName(): String? {
        return lName
    }

    /**
     * Takes a non-null String, so clearing a name back to null has to assign the field directly.
     */
    fun setfName(fName: String) {
        this.fName = fName
    }

    fun setlName(lName: String) {
        this.lName = lName
    }
}
