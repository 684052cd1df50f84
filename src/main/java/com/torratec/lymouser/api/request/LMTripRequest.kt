/*
 * Trip request fields for messages, issue reports and ratings; every field starts null, so callers
 * fill only those a call needs.
 */
package com.torratec.lymouser.api.request

class LMTripRequest : LMBaseRequest() {
    var message: String? = null
    var contactNumber: String? = null
    var email: String? = null
    var issueType: Int? = null
    var tripId: String? = null
    var emailId: String? = null  // mail Id of trip
    var rating: Int? = null
    var review: String? = null
    var tripName: String? = null
}
