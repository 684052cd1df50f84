package com.torratec.lymouser.adapter.contact

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.ContactModel
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

/**
 * The contacts picked for a new account, one member row each.
 */
class LMSelectedContactsAdapter(private val contacts: ArrayList<ContactModel>) :
    RecyclerView.Adapter<LMSelectedContactsAdapter.ContactViewHolder>() {

    inner class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_add_member, parent, false)
        // Not a member yet, so there is nothing to remove on the server.
        view.findViewById<View>(R.id.deleteMember).visibility = View.GONE
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        // Falls back to the number when the phone book has no name for it.
        holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.contactName).text =
            contacts[position].contactName ?: contacts[position].contactNumber
    }
}
