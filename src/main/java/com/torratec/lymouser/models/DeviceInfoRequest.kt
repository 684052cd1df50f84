/*
 * Same shape as DeviceInfoList: a list of DeviceInfo entries that Gson maps to the logs key.
 */
package com.torratec.lymouser.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class DeviceInfoRequest : Serializable {
    @SerializedName("logs")
    var data: ArrayList<DeviceInfo>? = null
}
