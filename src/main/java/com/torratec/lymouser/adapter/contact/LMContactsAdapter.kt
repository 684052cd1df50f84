/*
 * Backs a plain list widget with the contact list passed in: count and items come straight from
 * that list, row ids are the positions, and getView fills a platform two-line layout for each row.
 */
package com.torratec.lymouser.adapter.contact

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.torratec.lymouser.models.ContactModel

/**
 * The phone-book contacts the contact picker offers, one row each: name above number; a ticked
 * row shows activated.
 */
class LMContactsAdapter(private val context: Context, private val contacts: ArrayList<ContactModel>) : BaseAdapter() {

    override fun getCount(): Int = contacts.size

    override fun getItem(position: Int): ContactModel = contacts[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is and only its two texts are rewritten, so anything else
        // set on a row here would also need resetting for reuse.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_2, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = contacts[position].contactName
        view.findViewById<TextView>(android.R.id.text2).text = contacts[position].contactNumber
        return view
    }
}
