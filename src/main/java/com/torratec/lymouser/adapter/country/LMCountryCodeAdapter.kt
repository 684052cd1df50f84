/*
 * Shows country names with their dial codes in a clickable list and reports the tapped country
 * through ClickCountry. The adapter keeps its own list of rows: setCountryData appends to it,
 * while filter replaces it with the prefix matches taken from a full list the caller passes in.
 * The caller must therefore keep that full list and hand it over on each search. Each bind hides
 * the row divider.
 */
package com.torratec.lymouser.adapter.country

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.CountryCode
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.Locale

class LMCountryCodeAdapter(
    private val countryClickListener: ClickCountry
) : RecyclerView.Adapter<LMCountryCodeAdapter.MyViewHolder>() {
    /**
     * The rows currently shown; it starts empty, so nothing appears until setCountryData or filter
     * runs.
     */
    private var countryList: MutableList<CountryCode> = ArrayList()

    interface ClickCountry {
        fun clickCountry(countryData: CountryCode)
    }

    fun filter(
        constraint: String,
        countryList: ArrayList<CountryCode>
    ) {
        // The match is a prefix test, uppercased in the default locale, so "in" matches "India"
        // and "Indonesia" but not "Spain". An empty constraint keeps every country, and every name
        // must be non-null.
        var charText = constraint
        charText = charText.uppercase(Locale.getDefault())
        val mCountry: MutableList<CountryCode> =
            ArrayList()
        for (i in countryList.indices) {
            if (countryList[i].name!!.uppercase(
                    Locale.getDefault()
                ).startsWith(charText)
            ) {
                mCountry.add(countryList[i])
            }
        }
        this.countryList = mCountry
        notifyDataSetChanged()
    }

    inner class MyViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var countryName: TextView = convertView.findViewById<LMGothamRoundedMediumTextView>(R.id.lang_spinner_item_text)
        var spinnerDivider: View = convertView.findViewById(R.id.spinner_divider)
    }

    override fun getItemCount(): Int {
        return countryList.size
    }

    /**
     * Adds to the current rows instead of replacing them, so calling it twice with the same list
     * shows each country twice.
     */
    fun setCountryData(mCountryCodes: ArrayList<CountryCode>) {
        countryList.addAll(mCountryCodes)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val valueData = countryList[position]
        holder.spinnerDivider.visibility = View.GONE
        LMUtils.setValueToView(
            holder.countryName,
            valueData.name + "(" + valueData.dial_code + ")"
        )
        // The position is read when the click happens, so a row moved by a later filter still
        // reports the country it shows.
        holder.itemView.setOnClickListener {
            countryClickListener.clickCountry(
                countryList[holder.adapterPosition]
            )
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.spinner_item, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
