/*
 * These fields have no annotations, so Gson uses their names as keys; imageIds becomes a JSON
 * array.
 */
package com.torratec.lymouser.api.request

class LMContactUsRequest : LMBaseRequest() {
    var tripId: String? = null
    var message: String? = null
    var issueType: Int? = null
    var imageIds: List<String>? = null
}
