/*
 * Holds a list of DeviceInfo entries, which Gson reads and writes under the JSON key logs.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class DeviceInfoList : Serializable {
    @SerializedName("logs")
    var data: ArrayList<DeviceInfo>? = null
}
