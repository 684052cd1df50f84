/*
 * Adds contact strings, sent as a JSON array under "contacts". A null list omits the key.
 */
package com.torratec.lymouser.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LMSyncContactRequest : LMBaseRequest() {
    @Expose
    @SerializedName("contacts")
    var contacts: List<String>? = null
}
