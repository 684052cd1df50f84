/*
 * Two Boolean? flags. Under default Gson, null leaves the key out while false is sent as false, so
 * "unset" and "off" reach the JSON differently.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMSetPromoRequest : LMBaseRequest() {

        @Expose
        @SerializedName("recievePromoViaApp")
        var recievePromoViaApp: Boolean? = null

        @Expose
        @SerializedName("recievePromoViaEmail")
        var recievePromoViaEmail: Boolean? = null

    }
