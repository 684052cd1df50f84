/*
 * Holds the parsed reply to a notification count call: the base response fields plus one data
 * object whose JSON keys map one-to-one onto a count and two rebate counters.
 */
package com.torratec.lymouser.api.response.notification

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.response.LMBaseResponse

class LMNotificationCountResponse:LMBaseResponse() {
    @Expose
    @SerializedName("data")
    var data: Data? = null

    inner class Data{

        @Expose
        @SerializedName("count")
        var count: Int? = null

        @Expose
        @SerializedName("rebateCountUsed")
        var rebateCountUsed: Int=0

        @Expose
        @SerializedName("rebateCountTotal")
        var rebateCountTotal: Int=0
    }
}
