/*
 * Turns a list of LMLocation entries into list rows, choosing for each row whether a read-only
 * label, an editable search field, an add button or a delete button shows, based on the row's
 * position and the list size. A caller passes in the list with setLocationList and registers a
 * LocationClickListener. Clicks and text edits on a row go to that listener along with the row
 * position. Inflated views are reused through a ViewHolder stored in each view's tag. The same
 * list also drives the done button: updateDoneButton counts the entries that are not placeholder
 * text and tells the hosting activity whether to enable it.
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
import com.torratec.lymouser.activity.search.LMSearchPickUpDropOffActivity
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import unnamed.StringUtils

/**
 * The context must be an Activity, because getView casts it to Activity to get the layout inflater
 * and throws ClassCastException otherwise.
 */
class LMSearchLocationAdapter(context: Context) : BaseAdapter() {

    private val context: Context
    /**
     * setLocationList assigns the caller's list here rather than copying it, so getCount, getItem
     * and getView all read that shared list.
     */
    private var locations: ArrayList<LMLocation>

    /**
     * Scratch list that is cleared and refilled on each updateDoneButton call; only its size is
     * read.
     */
    private val filteredLocations = ArrayList<LMLocation>()
    private var locationClickListener: LocationClickListener? = null

    init {
        locations = ArrayList()
        this.context = context
    }

    override fun getCount(): Int {
        return locations.size
    }

    override fun getItem(position: Int): LMLocation {
        return locations[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val viewHolder: ViewHolder
        var view = convertView
        val location = locations[position]
        if (view == null) {
            viewHolder = ViewHolder()
            val inflater = (context as Activity).layoutInflater
            view = inflater.inflate(R.layout.pick_up_drop_off_list_item, viewGroup, false)
            viewHolder.locationName = view.findViewById<LMGothamRoundedBookTextView>(R.id.locationName) as TextView
            viewHolder.pickDropIcon = view.findViewById<ImageView>(R.id.pickDropIcon) as ImageView
            viewHolder.addNewLocation = view.findViewById<ImageView>(R.id.addNewLocation) as ImageView
            viewHolder.deleteLocation = view.findViewById<ImageView>(R.id.deleteLocation) as ImageView
            viewHolder.locationNameEdit = view.findViewById<LMGothamRoundedBookEditText>(R.id.locationNameEdit) as EditText
            viewHolder.divider=view.findViewById<View>(R.id.divider) as View
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as ViewHolder
        }
        // A location with a null pin throws a NullPointerException here.
        viewHolder.pickDropIcon!!.setImageResource(location.pin!!)
        if (location.address != null) {
            LMUtils.setValueToView(viewHolder.locationName, location.address)
            viewHolder.locationNameEdit!!.hint = (location.address)
        } else {
            LMUtils.setValueToView(viewHolder.locationName, "")
            viewHolder.locationNameEdit!!.hint = ""
        }
        // Positions are stored in the view tags instead of being captured in the click lambdas, so
        // a recycled row reports the position it is currently bound to.
        viewHolder.addNewLocation!!.tag = position
        viewHolder.deleteLocation!!.tag = position
        viewHolder.locationName!!.tag = position
        // Example with three locations: row 0 shows only the label, row 1 takes the middle branch
        // with delete visible, and row 2 takes the last branch. With two locations, row 1 shows
        // the edit field instead of the label. With one location, only this branch runs.
        if (position == 0) {
            viewHolder.locationNameEdit!!.visibility = View.GONE
            viewHolder.locationName!!.visibility = View.VISIBLE
            viewHolder.addNewLocation!!.visibility = View.GONE
            viewHolder.deleteLocation!!.visibility = View.GONE
            viewHolder.divider!!.visibility=View.VISIBLE
        } else if (position == locations.size - 1) {

            // The add button shows only when the last entry's name matches the add_destination
            // string, ignoring case. Otherwise neither button shows on the last row.
            if (StringUtils.equals(context.resources.getString(R.string.add_destination),
                            locations[locations.size - 1].name, true) ||
                    StringUtils.equals(context.resources.getString(R.string.add_destination),
                            locations[locations.size - 1].name, true)) {
                viewHolder.addNewLocation!!.visibility = View.VISIBLE
                viewHolder.deleteLocation!!.visibility = View.GONE
            } else {
                viewHolder.addNewLocation!!.visibility = View.GONE
                viewHolder.deleteLocation!!.visibility = View.GONE
            }
            if (locations.size == 2) {
                viewHolder.locationNameEdit!!.visibility = View.VISIBLE
                viewHolder.locationName!!.visibility = View.GONE
            } else {
                viewHolder.locationNameEdit!!.visibility = View.GONE
                viewHolder.locationName!!.visibility = View.VISIBLE
            }
            viewHolder.divider!!.visibility=View.GONE
        } else {
            viewHolder.locationNameEdit!!.visibility = View.GONE
            LMUtils.setValueToView(viewHolder.locationNameEdit!!, "")
            viewHolder.locationName!!.visibility = View.VISIBLE
            viewHolder.addNewLocation!!.visibility = View.GONE
            viewHolder.deleteLocation!!.visibility = View.VISIBLE
            viewHolder.divider!!.visibility=View.VISIBLE
        }
        // A recycled view still holds its old watcher. Removing it first keeps one watcher per
        // field, so each edit calls onSearchStarted only once.
        viewHolder.textWatcher?.let { viewHolder.locationNameEdit!!.removeTextChangedListener(it) }
        viewHolder.textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Runs on every change and passes the whole current text. The listener must be set
            // before any typing, or the !! throws.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                locationClickListener!!.onSearchStarted(s.toString())
            }
        }
        viewHolder.locationNameEdit!!.addTextChangedListener(viewHolder.textWatcher)
        // These clicks also need a registered listener, otherwise the !! throws.
        viewHolder.addNewLocation!!.setOnClickListener { v -> locationClickListener!!.addStop(v.tag as Int) }
        viewHolder.locationName!!.setOnClickListener { v -> locationClickListener!!.addNewLocation(v.tag as Int) }
        viewHolder.deleteLocation!!.setOnClickListener { v -> locationClickListener!!.deleteLocation(v.tag as Int) }
        return view!!
    }

    /**
     * Notifies first, then updates the done button only when there are more than two entries. With
     * two or fewer, the button keeps its previous state.
     */
    fun setLocationList(pickDropList: ArrayList<LMLocation>) {
        locations = pickDropList
        notifyDataSetChanged()
        if (locations.size > 2)
            updateDoneButton()
    }

    fun setLocationClickListner(locationClickListener: LocationClickListener) {
        this.locationClickListener = locationClickListener
    }

    // Enables the done button only when more than one real (non-placeholder) location is set.
    fun updateDoneButton() {
        // Each entry's address, or its name when the address is null, is compared
        // case-insensitively with the add_stop and add_destination strings. Example: three entries
        // where one reads add_stop leaves two, so the button is enabled. Two entries with one
        // placeholder leave one, so it is disabled.
        filteredLocations.clear()
        for (location in locations){
            if(!StringUtils.equals(context.resources.getString(R.string.add_stop),location.address ?: location.name,true) && !StringUtils.equals(context.resources.getString(R.string.add_destination),location.address ?: location.name,true)){
                filteredLocations.add(location)
            }
        }
        if(filteredLocations.size>1){
            setDoneButtonEnabled(true)
        }else{
            setDoneButtonEnabled(false)
        }

    }

    fun setDoneButtonEnabled(isEnabled: Boolean) {
        // Does nothing when the context is any other type.
        if (context is LMSearchPickUpDropOffActivity) {
            (context as LMSearchPickUpDropOffActivity).enableDoneButton(isEnabled)
        }
    }

    /**
     * Each position argument is the row index read from the tag of the clicked view.
     */
    interface LocationClickListener {
        fun onSearchStarted(searchWord: String)
        fun addNewLocation(position: Int)
        fun deleteLocation(position: Int)
        fun addStop(position: Int)
    }

    /**
     * The fields stay null until getView fills them during inflation. textWatcher is kept so the
     * watcher can be removed when the row is bound again.
     */
    inner class ViewHolder {
        var locationName: TextView? = null
        var pickDropIcon: ImageView? = null
        var addNewLocation: ImageView? = null
        var deleteLocation: ImageView? = null
        var locationNameEdit: EditText? = null
        var divider : View?=null
        var textWatcher: TextWatcher? = null
    }
}
