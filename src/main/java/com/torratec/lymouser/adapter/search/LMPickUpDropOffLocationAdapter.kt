/*
 * Backs an editable pick-up/drop-off list in which each row shows one LMLocation with a pin icon
 * and either read-only text or a search field. The row's position picks its layout: the first row
 * is fixed, middle rows can be deleted, and the last row is either a search field (when it is the
 * "add destination" placeholder) or a deletable stop. Row taps, deletes and typing are sent to a
 * LocationClickListener, which must be set before the user interacts. After a new list is set, the
 * owning activity's done button is turned on or off from how many real locations remain.
 */
package com.torratec.lymouser.adapter.search

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.search.LMPickUpDropOffActivity
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import unnamed.StringUtils

class LMPickUpDropOffLocationAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Holds the caller's list object itself rather than a copy, so outside changes to it appear on
     * the next getView.
     */
    private var locations: ArrayList<LMLocation> = ArrayList()
    /**
     * Scratch list refilled on each updateDoneButtonState call; it is used only to count the
     * non-placeholder locations.
     */
    private var filteredLocations: ArrayList<LMLocation> = ArrayList()
    private var locationClickListener: LocationClickListener? = null

    interface LocationClickListener {
        fun deleteLocation(position: Int)
        fun addNewLocation(position: Int)
        fun onSearchStarted(searchWord: String)
    }

    fun setLocationClickListner(locationClickListener: LocationClickListener) {
        this.locationClickListener = locationClickListener
    }

    /**
     * The done button is only re-evaluated when the list has more than two entries; for shorter
     * lists it keeps whatever state it had before.
     */
    fun setLocationList(pickDropList: ArrayList<LMLocation>) {
        locations = pickDropList
        notifyDataSetChanged()
        if (locations.size > 2) {
            updateDoneButtonState()
        }
    }

    override fun getItem(position: Int): LMLocation = locations[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = locations.size

    inner class ViewHolder {
        var locationName: TextView? = null
        var locationNameEdit: EditText? = null
        var pickDropIcon: ImageView? = null
        var addNewLocation: ImageView? = null
        var deleteLocation: ImageView? = null

        var divider: View? = null
        var textWatcher: TextWatcher? = null
    }

    /**
     * Reuses convertView and its cached ViewHolder when given, so every per-row setting below must
     * be applied again on each call or stale values from another row would remain.
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        val location = locations[position]

        if (convertView == null) {

            // Inflation requires the adapter's context to be an Activity; any other context throws
            // a ClassCastException here.
            val inflater = (context as Activity).layoutInflater

            view = inflater.inflate(R.layout.pick_up_drop_off_list_item, viewGroup, false)
            holder = ViewHolder()
            holder.locationName =
                view.findViewById<LMGothamRoundedBookTextView>(R.id.locationName) as TextView
            holder.pickDropIcon = view.findViewById<ImageView>(R.id.pickDropIcon) as ImageView
            holder.addNewLocation = view.findViewById<ImageView>(R.id.addNewLocation) as ImageView
            holder.deleteLocation = view.findViewById<ImageView>(R.id.deleteLocation) as ImageView
            holder.locationNameEdit =
                view.findViewById<LMGothamRoundedBookEditText>(R.id.locationNameEdit) as EditText
            holder.divider = view.findViewById<View>(R.id.divider) as View


            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        // Every location must carry a pin resource, because a null pin throws here.
        holder.pickDropIcon!!.setImageResource(location.pin!!)

        if (location.address != null) {
            LMUtils.setValueToView(holder.locationName, location.address)
            holder.locationNameEdit!!.hint = location.address
        } else {
            LMUtils.setValueToView(holder.locationName, "")
            holder.locationNameEdit!!.hint = ""
        }

        // Positions are stored as view tags on every bind so the shared click handlers below
        // report the row currently shown, not the row the view was first inflated for.
        holder.addNewLocation!!.tag = position
        holder.deleteLocation!!.tag = position
        holder.locationName!!.tag = position


        // Position 0 is tested first, so a one-item list shows its only row as fixed text even
        // though it is also the last row.
        when (position) {
            0 -> {
                holder.locationNameEdit!!.visibility = View.GONE
                holder.locationName!!.visibility = View.VISIBLE
                holder.addNewLocation!!.visibility = View.GONE
                holder.deleteLocation!!.visibility = View.GONE
                holder.divider!!.visibility = View.VISIBLE
            }
            locations.size - 1 -> {
                // The last row becomes the search field only when its name matches the
                // add_destination string; otherwise it is shown as a normal, deletable stop
                // without a divider.
                if(StringUtils.equals(context.resources.getString(R.string.add_destination), locations[locations.size - 1].name, true) ||
                    StringUtils.equals(context.resources.getString(R.string.add_destination), locations[locations.size - 1].name, true)) {
                    holder.locationNameEdit!!.visibility = View.VISIBLE
                    holder.locationName!!.visibility = View.GONE
                    holder.deleteLocation!!.visibility = View.GONE
                } else {
                    holder.locationNameEdit!!.visibility = View.GONE
                    holder.locationName!!.visibility = View.VISIBLE
                    holder.deleteLocation!!.visibility = View.VISIBLE
                }

                holder.divider!!.visibility = View.GONE
            }
            else -> {
                holder.locationNameEdit!!.visibility = View.GONE
                holder.locationName!!.visibility = View.VISIBLE
                holder.deleteLocation!!.visibility = View.VISIBLE
                holder.divider!!.visibility = View.VISIBLE
            }
        }

        // Removes the watcher attached during an earlier bind, so a recycled EditText does not
        // pile up watchers that would each call onSearchStarted for one keystroke.
        holder.textWatcher?.let { holder.locationNameEdit!!.removeTextChangedListener(it) }
        holder.textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fires on every text change with the full current text, for example typing "ab"
                // gives calls with "a" and then "ab".
                locationClickListener!!.onSearchStarted(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        holder.locationNameEdit!!.addTextChangedListener(holder.textWatcher)
        // Tapping the read-only text reports that row's position through addNewLocation.
        holder.locationName!!.setOnClickListener { locationClickListener!!.addNewLocation(it.tag as Int) }

        holder.deleteLocation!!.setOnClickListener { locationClickListener!!.deleteLocation(it.tag as Int) }

        // The add button is hidden for every row, whichever branch ran above.
        holder.addNewLocation!!.visibility = View.GONE


        return view
    }


    /** Enables the done button once more than one location other than the "add destination" placeholder is set. */
    fun updateDoneButtonState() {
        // Compares each location's address, or its name when the address is null, with the
        // placeholder text. For example, pick-up, one stop and the placeholder give two entries,
        // so the button is enabled.
        filteredLocations.clear()
        locations.forEach {
            if(!StringUtils.equals(context.resources.getString(R.string.add_destination),it.address ?:it.name ,
                    true)) {
                filteredLocations.add(it)
            }
        }

        if(filteredLocations.size > 1)
            setDoneButtonEnabled(true)
        else
            setDoneButtonEnabled(false)
    }

    /**
     * Does nothing when the context is not LMPickUpDropOffActivity.
     */
    fun setDoneButtonEnabled(enabled: Boolean) {
        if (context is LMPickUpDropOffActivity) {
            context.enableDoneButton(enabled)
        }
    }
}
