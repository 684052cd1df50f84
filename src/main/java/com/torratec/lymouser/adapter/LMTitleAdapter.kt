/*
 * Backs a spinner of title strings, inflating the same spinner_item row for both the closed view
 * and the drop-down list. The title TextView is looked up once per inflated row and cached in a
 * ViewHolder stored as the row's tag. Every row's click forwards its title string to the
 * ClickLanguage callback given at construction, and drop-down rows also hide the lang_flag_image
 * view.
 */
package com.torratec.lymouser.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils

class LMTitleAdapter(context: Context, @LayoutRes resource: Int, private val titleList:List<String>, private val clickLanguage:ClickLanguage)
    :ArrayAdapter<String>(context,resource,titleList){

    override fun getCount(): Int {
        return titleList.size
    }

    override fun getItem(position: Int): String
    {
        return titleList[position]
    }

    override fun getItemId(position: Int): Long
    {
        // Ids are just positions, so an item's id changes if titleList is reordered.
        return position.toLong()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val title = getItem(position)
        var view: View? = convertView
        val holder: ViewHolder?
        if (convertView == null) {
            holder = ViewHolder()
            // The adapter's context must be an Activity; any other Context makes this cast throw.
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(R.layout.spinner_item, parent, false)
            holder.title = view!!.findViewById<View>(R.id.title_item) as TextView
            // Only drop-down rows hide the flag view; getView leaves it as the layout defines it.
            view.findViewById<View>(R.id.lang_flag_image).visibility = View.GONE

            view.tag = holder
        } else
        {
            // A recycled view carries the ViewHolder set when it was inflated, so the findViewById
            // lookup is skipped.
            holder = convertView.tag as ViewHolder?
        }

        LMUtils.setValueToView(holder!!.title,title)

        // The listener is replaced on every bind so it forwards the title for this position; e.g.
        // rebinding a recycled row at position 3 sends titleList[3].
        view!!.setOnClickListener {
            clickLanguage.clickLanguage(title)
        }
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val title = getItem(position)
        var view: View? = convertView
        val holder: ViewHolder?
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(R.layout.spinner_item, parent, false)
            holder.title = view!!.findViewById<View>(R.id.title_item) as TextView

            view.tag = holder
        } else
        {
            holder = convertView.tag as ViewHolder?
        }

        LMUtils.setValueToView(holder!!.title,title)

        view!!.setOnClickListener {
            clickLanguage.clickLanguage(title)
        }

        return view
    }

    interface ClickLanguage{
        fun clickLanguage(title: String)
    }

    /**
     * Holds the looked-up title view so later binds of the same row do not search the layout
     * again.
     */
    internal inner class ViewHolder
    {
        var title: TextView? = null
    }
}
