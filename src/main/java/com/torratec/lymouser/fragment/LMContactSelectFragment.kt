package com.torratec.lymouser.fragment

import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.fondesa.kpermissions.extension.listeners
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.contact.LMContactsAdapter
import com.torratec.lymouser.models.ContactModel

/**
 * Lists the phone book and hands the ticked contacts back to the screen that opened it (group
 * members, a new group's members, split fare). Permission, toast and progress helpers come from
 * LMBaseFragment.
 */
class LMContactSelectFragment : LMBaseFragment() {
    private val contacts = ArrayList<ContactModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    /**
     * The phone book is listed once READ_CONTACTS is granted; a denial leaves the list empty.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contactsRequest = permissionsBuilder(android.Manifest.permission.READ_CONTACTS).build()
        contactsRequest.listeners { onAccepted { showContacts() } }
        contactsRequest.send()
        view.findViewById<View>(R.id.contactsDone).setOnClickListener { handBackContacts() }
    }

    private fun showContacts() {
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
        requireView().findViewById<ListView>(R.id.contactList).adapter = LMContactsAdapter(activityContext, contacts)
    }

    /**
     * Closes the picker, then gives the ticked contacts to the screen below.
     */
    private fun handBackContacts() {
        val list = requireView().findViewById<ListView>(R.id.contactList)
        val chosen = ArrayList(contacts.filterIndexed { position, _ -> list.isItemChecked(position) })
        val container = activityContext as LMContainerActivity
        container.popFragment()
        container.setContacts(chosen)
    }
}
