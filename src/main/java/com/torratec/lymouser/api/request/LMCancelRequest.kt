/*
 * Adds requestId without @SerializedName, so Gson uses the key "requestId".
 */
package com.torratec.lymouser.api.request

class LMCancelRequest : LMBaseRequest() {
        var requestId: String? = null
    }
