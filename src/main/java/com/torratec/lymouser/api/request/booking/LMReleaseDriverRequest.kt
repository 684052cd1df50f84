/*
 * Lists drivers to release and drivers to block within one zone, plus a block type. It implements
 * java.io.Serializable instead of extending LMBaseRequest, so only these four fields are sent.
 */
package com.torratec.lymouser.api.request.booking

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class LMReleaseDriverRequest : Serializable {

    @SerializedName("zoneId")
    @Expose
    var zoneId: Int? = null

    @SerializedName("driversToRelease")
    @Expose
    var driversToRelease: ArrayList<String>? = null

    @SerializedName("driversToBlock")
    @Expose
    var driversToBlock: ArrayList<String>? = null

    @SerializedName("blockType ")
    @Expose
    var blockType: String? = null

}
