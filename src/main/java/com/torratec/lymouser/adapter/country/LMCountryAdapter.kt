package com.torratec.lymouser.adapter.country

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.torratec.lymouser.R
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.models.CountryCode

/**
 * Spinner adapter of countries. The closed spinner shows the dialling code of the selected entry;
 * each drop-down row shows "name (dial code)". Tapping a drop-down row hands its country to
 * [ClickLanguage] (the caller then closes the drop-down, e.g. with LMUtils.hideSpinnerDropDown).
 *
 * [layoutRes] must hold a `title_item` TextView and may hold a `lang_flag_image` ImageView
 * (spinner_item does). With [flag] true the flag is loaded with Glide from
 * `LMAPIConstants.BASE_URL + flag`; otherwise the flag view is hidden.
 */
class LMCountryAdapter(
    context: Context,
    @param:LayoutRes private val layoutRes: Int,
    private val countries: List<CountryCode>,
    private val clickLanguage: ClickLanguage,
    private val flag: Boolean
) : ArrayAdapter<CountryCode>(context, layoutRes, countries) {

    interface ClickLanguage {
        fun clickLanguage(code: CountryCode?)
    }

    override fun getCount(): Int = countries.size

    override fun getItem(position: Int): CountryCode? = countries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bind(position, convertView, parent, false)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bind(position, convertView, parent, true)
    }

    private fun bind(position: Int, convertView: View?, parent: ViewGroup, dropDown: Boolean): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false).also {
            it.tag = ViewHolder(it)
            // spinner_item is shared with other adapters: only the title and flag are used here.
            for (unused in intArrayOf(R.id.title, R.id.lang_spinner_item_text, R.id.spinner_divider)) {
                it.findViewById<View>(unused)?.visibility = View.GONE
            }
        }
        val holder = view.tag as ViewHolder
        val country = getItem(position)

        holder.title?.text = if (dropDown) {
            "${country?.name ?: ""} (${country?.dial_code ?: ""})"
        } else {
            country?.dial_code ?: ""
        }

        holder.flagImage?.let { image ->
            val flagPath = country?.flag
            if (flag && !flagPath.isNullOrEmpty()) {
                image.visibility = View.VISIBLE
                Glide.with(context)
                    .load(LMAPIConstants.BASE_URL + flagPath)
                    .apply(RequestOptions().placeholder(R.drawable.flag_placeholder).error(R.drawable.flag_placeholder))
                    .into(image)
            } else {
                image.visibility = View.GONE
            }
        }

        if (dropDown) {
            // Set again on every bind so a recycled row reports the country it now shows.
            view.setOnClickListener {
                clickLanguage.clickLanguage(country)
            }
        } else {
            // The closed spinner keeps its own click handling (opening the drop-down).
            view.setOnClickListener(null)
            view.isClickable = false
        }
        return view
    }

    private class ViewHolder(view: View) {
        val title: TextView? = view.findViewById<View>(R.id.title_item) as? TextView
        val flagImage: ImageView? = view.findViewById<View>(R.id.lang_flag_image) as? ImageView
    }
}
