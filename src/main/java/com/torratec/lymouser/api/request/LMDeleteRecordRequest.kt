/*
 * Adds "type" and "imageId" to the shared fields. Under default Gson, either key is left out while
 * its value is null.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMDeleteRecordRequest : LMBaseRequest() {

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("imageId")
    var imageId: String? = null

}
