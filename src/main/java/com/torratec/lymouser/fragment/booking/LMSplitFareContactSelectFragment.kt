package com.torratec.lymouser.fragment.booking

import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.fondesa.kpermissions.extension.listeners
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.booking.LMSplitFareContactsAdapter
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.ContactModel
import com.torratec.lymouser.models.LMSplitFareUser

class LMSplitFareContactSelectFragment : LMBaseFragment() {

    /**
     * Inflates without attaching (false), since the fragment manager adds the returned view to
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_split_fare_contact_select, container, false)
    }

    /**
     * Lists the phone-book numbers once READ_CONTACTS is granted (asked for when it is not); a
     * denial leaves the list empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            showContacts()
        } else {
            val contactsRequest = permissionsBuilder(android.Manifest.permission.READ_CONTACTS).build()
            contactsRequest.send()
            contactsRequest.listeners {
                onAccepted { showContacts() }
            }
        }
    }

    private fun showContacts() {
        val contacts = ArrayList<ContactModel>()
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        activityContext.contentResolver.query(phone, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)?.use { cursor ->
            while (cursor.moveToNext()) {
                val contact = ContactModel()
                contact.contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                contact.contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                contacts.add(contact)
            }
        }
        val list = requireView().findViewById<ListView>(R.id.split_fare_contacts)
        list.adapter = LMSplitFareContactsAdapter(activityContext, contacts)
        list.setOnItemClickListener { _, _, position, _ -> pickContact(contacts[position]) }
    }

    /**
     * Hands the picked person back to the split-fare screen, which sends the request.
     */
    private fun pickContact(contact: ContactModel) {
        val user = LMSplitFareUser()
        user.name = contact.contactName
        user.mobile = contact.contactNumber
        LMConstants.CONTACT_SELECTED = true
        val container = activityContext as LMContainerActivity
        container.popFragment()
        container.setFareSplitData(user)
    }
}
