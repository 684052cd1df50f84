/*
 * Serializable holder for a contact's number, name, id, numeric type, photo Uri and a checked
 * flag.
 */
package com.torratec.lymouser.models

import android.net.Uri
import java.io.Serializable

class ContactModel : Serializable {
    var contactNumber: String? = null
    var contactName: String? = null
    var id: String? = null
    var contactType = 0
    var contactPhotoUri: Uri? = null
    var isChecked = false
}
