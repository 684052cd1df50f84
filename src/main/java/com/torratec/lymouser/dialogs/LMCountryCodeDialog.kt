package com.torratec.lymouser.dialogs

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torratec.lymouser.R
import com.torratec.lymouser.adapter.country.LMCountryCodeAdapter
import com.torratec.lymouser.models.CountryCode
import com.torratec.lymouser.utils.LMUtils

/**
 * Searchable list of countries with their dialling codes. Arguments: "COUNTRY_LIST"
 * (ArrayList<CountryCode>; when absent the list shipped in assets, LMUtils.loadJSONFromAsset, is read) and
 * "SELECTED_COUNTRY" (CountryCode, scrolled into view). Typing filters the list by name prefix.
 * A tapped country goes to [SelectCountryCode]; the caller dismisses the dialog (it is dismissed
 * here only when no listener is set).
 */
class LMCountryCodeDialog : DialogFragment() {

    interface SelectCountryCode {
        fun selectCountryCode(countryData: CountryCode)
    }

    private var selectCountryCode: SelectCountryCode? = null
    private var countries: ArrayList<CountryCode> = ArrayList()
    private var adapter: LMCountryCodeAdapter? = null

    fun setSelectCountryCode(listener: SelectCountryCode?) {
        selectCountryCode = listener
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = arguments?.getSerializable("COUNTRY_LIST") as? ArrayList<CountryCode>
        countries = if (list != null && list.isNotEmpty()) list else loadCountries(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_views_country_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.country_dialog_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        val countryAdapter = LMCountryCodeAdapter(object : LMCountryCodeAdapter.ClickCountry {
            override fun clickCountry(countryData: CountryCode) {
                val listener = selectCountryCode
                if (listener != null) listener.selectCountryCode(countryData) else dismiss()
            }
        })
        countryAdapter.setCountryData(countries)
        adapter = countryAdapter
        list.adapter = countryAdapter

        // Start on the current selection.
        val selected = arguments?.getSerializable("SELECTED_COUNTRY") as? CountryCode
        if (selected != null) {
            val index = countries.indexOfFirst {
                it.code == selected.code && it.dial_code == selected.dial_code
            }
            if (index > 0) list.scrollToPosition(index)
        }

        view.findViewById<EditText>(R.id.country_dialog_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                adapter?.filter(s?.toString()?.trim() ?: "", countries)
            }
        })
        view.findViewById<View>(R.id.country_dialog_close).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // Nearly full screen, so the list has room.
        dialog?.window?.let { window ->
            val metrics = resources.displayMetrics
            window.setLayout((metrics.widthPixels * 0.9f).toInt(), (metrics.heightPixels * 0.8f).toInt())
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    companion object {
        /**
         * Reads the shipped country list; an unreadable asset gives an empty list. Names are never
         * null in the result (the adapter's filter needs them).
         */
        fun loadCountries(context: Context): ArrayList<CountryCode> {
            return try {
                val json = LMUtils.loadJSONFromAsset(context) ?: return ArrayList()
                val type = object : TypeToken<List<CountryCode>>() {}.type
                val parsed: List<CountryCode>? = Gson().fromJson(json, type)
                ArrayList(parsed.orEmpty().filter { it.name != null })
            } catch (e: Exception) {
                ArrayList()
            }
        }
    }
}
