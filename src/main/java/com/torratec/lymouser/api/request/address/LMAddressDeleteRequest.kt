/*
 * Request that names one address to delete by its id.
 */
package com.torratec.lymouser.api.request.address

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.torratec.lymouser.api.request.LMBaseRequest

class LMAddressDeleteRequest : LMBaseRequest() {

    /**
     * Non-null, so unlike nullable fields it is always written to the body.
     */
    @SerializedName("id")
    @Expose
    var id: String = ""
}
