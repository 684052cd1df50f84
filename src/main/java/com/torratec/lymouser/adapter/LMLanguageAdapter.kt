/*
 * Supplies the rows of a language picker from a fixed list of LMLanguageData, using the same
 * routine for the closed view and the drop-down rows. That routine inflates a row only when no
 * recycled view is given and keeps the row's child views in a ViewHolder stored as the view's tag.
 * It then fills the text and flag, sets the divider visibility from the row's position, and wires
 * a click that hands the language to the caller's ClickLanguage callback.
 */
package com.torratec.lymouser.adapter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMLanguageData
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

class LMLanguageAdapter(context: Context, @param:LayoutRes private val layoutRes: Int, private val languages: List<LMLanguageData>
, private val clickLanguageListener: LMLanguageAdapter.ClickLanguage)
    : ArrayAdapter<LMLanguageData>(context, layoutRes, languages) {

    private val languageItems = ArrayList<LMLanguageData>()

    init {
        languageItems.addAll(languages)
    }

    override fun getCount(): Int {
        // Count and getItem both read the constructor list directly, so a position outside it
        // throws.
        return languages.size
    }


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    fun getResource(): Int {
        return layoutRes
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    override fun getItem(position: Int): LMLanguageData? {
        return languages[position]
    }

    /**
     * The row id is simply its position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val lang = getItem(position)
        val viewHolder: ViewHolder
        if (convertView == null) {
            viewHolder = ViewHolder()

            // The context must be an Activity, or this cast throws ClassCastException.
            val layoutInflater = (context as Activity).layoutInflater
            convertView = layoutInflater.inflate(layoutRes, parent, false)
            viewHolder.language = convertView.findViewById<LMGothamRoundedBookTextView>(R.id.lang_spinner_item_text) as TextView
            viewHolder.flag = convertView.findViewById<ImageView>(R.id.lang_flag_image) as ImageView
            viewHolder.dividerShadow = convertView.findViewById(R.id.spinner_shadow_bottom)
            viewHolder.divider = convertView.findViewById(R.id.spinner_divider_light)
            convertView.tag = viewHolder
        } else {
            // A recycled row is filled anew for this position.
            viewHolder = convertView.tag as ViewHolder
        }
        // The label is the upper-cased code, " - ", then LMUtils' display form of the name; a null
        // item throws here.
        LMUtils.setValueToView(viewHolder.language, lang!!.code?.toUpperCase() + " - " + LMUtils.getLanguageForDisplay(context, lang.name))
        LMUtils.setDrawableToImageView(viewHolder.flag, lang.flag)

        // Both dividers are hidden first because a recycled row may still show the visibility set
        // for its earlier position.
        viewHolder.dividerShadow?.visibility = View.GONE
        viewHolder.divider?.visibility = View.GONE

        // With a count of 5, position 4 gets the shadow and position 3 gets the light divider.
        if (position == count - 1) {
            viewHolder.dividerShadow?.visibility = View.VISIBLE
        } else if (position == count - 2) {
            viewHolder.divider?.visibility = View.VISIBLE
        }

        viewHolder.dividerShadow?.visibility = View.GONE

        // The listener reports the language bound to this row last.
        convertView!!.setOnClickListener {
            clickLanguageListener.clickLanguage(lang)
        }

        return convertView!!
    }

    /**
     * Caches the four child lookups so a recycled row skips findViewById.
     */
    inner class ViewHolder {
        var language: TextView? = null
        var flag: ImageView? = null
        var dividerShadow: View? = null
        var divider: View? = null
    }

    /**
     * Gets the language of the clicked row.
     */
    interface ClickLanguage{
        fun clickLanguage(languageData: LMLanguageData?)
    }
}
