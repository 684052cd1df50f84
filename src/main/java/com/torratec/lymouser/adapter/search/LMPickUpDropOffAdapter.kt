/*
 * Supplies the rows of an Android list of pickup and destination locations. Each row shows a pin
 * icon and text built from the location's name and address, plus delete, add and divider controls
 * chosen by the row's position. setLocationList and setSearchDone each call notifyDataSetChanged,
 * so getView runs again. Rows are reused through a ViewHolder kept in the view tag, and clicks go
 * to a LocationClickListener along with the row position. The list must be set before the adapter
 * is attached, because getCount, getItem and getView read it with !!, and the listener must be set
 * before any click.
 */
package com.torratec.lymouser.adapter.search

import android.view.View
import android.widget.TextView
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

class LMPickUpDropOffAdapter(private val context: android.content.Context) : android.widget.BaseAdapter() {

    private var locationClickListener: LocationClickListener? = null
    private var locationList: java.util.ArrayList<com.torratec.lymouser.models.LMLocation>? = null
    /**
     * Only affects the last row when that row is not the add-destination entry: true sets its
     * delete and add icons to GONE, and false shows them.
     */
    private var searchDone = false

    fun setLocationClickListner(locationClickListener: LocationClickListener) {
        this.locationClickListener = locationClickListener
    }

    fun setLocationList(list: java.util.ArrayList<com.torratec.lymouser.models.LMLocation>) {
        this.locationList = list
        notifyDataSetChanged()
    }

    fun setSearchDone(value: Boolean) {
        this.searchDone = value
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return locationList!!.size
    }

    override fun getItem(i: Int): com.torratec.lymouser.models.LMLocation {
        return locationList!![i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: android.view.View?, viewGroup: android.view.ViewGroup): android.view.View {
        var v = convertView
        val holder: ViewHolder
        val location = locationList!![position]
        if (convertView == null) {
            // Throws ClassCastException unless context is an Activity. Inflating against viewGroup
            // with attachToRoot false applies the parent's layout params without adding the view
            // to it.
            val inflater = (context as android.app.Activity).layoutInflater
            v = inflater.inflate(R.layout.pick_up_drop_off_list_item, viewGroup, false)
            holder = ViewHolder()
            holder.addressItem = v.findViewById<View>(R.id.addressItem) as android.widget.RelativeLayout
            holder.locationName = v.findViewById<View>(R.id.locationName) as LMGothamRoundedBookTextView
            holder.pickDropIcon = v.findViewById<View>(R.id.pickDropIcon) as android.widget.ImageView
            holder.addNewLocation = v.findViewById<View>(R.id.addNewLocation) as android.widget.ImageView
            holder.deleteLocation = v.findViewById<View>(R.id.deleteLocation) as android.widget.ImageView
            holder.divider = v.findViewById(R.id.divider)
            v.tag = holder
        } else {
            holder = v!!.tag as ViewHolder
        }
        // pin is converted to an int and used as a drawable resource id.
        if (location.pin != null) {
            val res = location.pin!!.toInt()
            val pickLocation = holder.pickDropIcon
            pickLocation!!.setImageResource(res)
        }
        // When isHere is true, entries named add_pick_up, add_destination, home or work (ignoring
        // case) show only their address. Other entries show "name,address", so name "Gym" with
        // address "Main St" gives "Gym,Main St". When isHere is false, only the address is shown,
        // or empty text if it is null.
        if (LMPreference.isHere(context)) {
            if (context.resources.getString(R.string.add_pick_up).equals(location.name, true) || context.resources.getString(R.string.add_destination).equals(location.name, true) || context.resources.getString(R.string.home).equals(location.name, true) || context.resources.getString(R.string.work).equals(location.name, true)) {
                LMUtils.setValueToView(holder.locationName, location.address)
            } else {
                LMUtils.setValueToView(holder.locationName, location.name + "," + location.address)
            }
        } else {
            if (location.address != null) {
                LMUtils.setValueToView(holder.locationName, location.address)
            } else {
                LMUtils.setValueToView(holder.locationName, "")
            }
        }

        // With two or more items, row 0 hides delete and add and shows a divider. The last row
        // hides its divider. Middle rows show delete and a divider. For three items, row 1 gets
        // delete plus divider, and row 2 follows the last-row rules.
        if (locationList!!.size > 1) {
            if (position == 0) {
                // add destination option
                if (locationList!![1].name.equals(context.resources.getString(R.string.add_destination), true)) {
                    holder.deleteLocation!!.visibility = android.view.View.INVISIBLE
                    holder.addNewLocation!!.visibility = android.view.View.INVISIBLE
                } else {
                    holder.deleteLocation!!.visibility = android.view.View.INVISIBLE
                    holder.addNewLocation!!.visibility = android.view.View.INVISIBLE
                }
                holder.divider!!.visibility = android.view.View.VISIBLE
            } else if (position == locationList!!.size - 1) {
                // add destination option

                if (locationList!![position].name.equals(context.resources.getString(R.string.add_destination), true)) {
                    holder.addNewLocation!!.visibility = android.view.View.VISIBLE
                    holder.deleteLocation!!.visibility = android.view.View.INVISIBLE
                } else {
                    // The last real location shows delete and add while searching, and drops both
                    // once the search is done.
                    if (searchDone) {
                        holder.deleteLocation!!.visibility = android.view.View.GONE
                        holder.addNewLocation!!.visibility = android.view.View.GONE
                    } else {
                        holder.deleteLocation!!.visibility = android.view.View.VISIBLE
                        holder.addNewLocation!!.visibility = android.view.View.VISIBLE
                    }

                }
                holder.divider!!.visibility = android.view.View.GONE
            } else {
                holder.deleteLocation!!.visibility = android.view.View.VISIBLE
                holder.divider!!.visibility = android.view.View.VISIBLE
                holder.addNewLocation!!.visibility = android.view.View.INVISIBLE
            }

        } else {
            // A single-item list shows neither controls nor a divider.
            holder.addNewLocation!!.visibility = android.view.View.INVISIBLE
            holder.deleteLocation!!.visibility = android.view.View.INVISIBLE
            holder.divider!!.visibility = android.view.View.GONE
        }

        // Views are reused, so the current position is written into the tags on every bind. The
        // click handlers read these tags at click time to report the row now shown.
        holder.deleteLocation!!.tag = position
        holder.locationName!!.tag = position
        holder.addressItem!!.tag = position

        holder.addressItem?.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(view: android.view.View) {
                val addressText = view.findViewById<View>(R.id.locationName) as TextView

                // Finds locationName inside the tapped addressItem and reports the tap only when
                // its text is non-empty. Rows given empty text ignore taps.
                if (addressText.text.length > 0) {
                    locationClickListener!!.addNewLocation(view.tag as Int)
                }
            }
        })

        // The listener is attached, but the GONE set just before return overrides every
        // addNewLocation visibility chosen above.
        holder.addNewLocation!!.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(view: android.view.View) {
                locationClickListener!!.addNewLocation()
            }
        })

        holder.deleteLocation!!.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(view: android.view.View) {
                locationClickListener!!.deleteLocation(view.tag as Int)
            }
        })

        // The add-location arrow is always hidden
        holder.addNewLocation!!.visibility = android.view.View.GONE

        return v!!
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    inner class ViewHolder {
        var addressItem: android.widget.RelativeLayout? = null
        var pickDropIcon: android.widget.ImageView? = null
        var locationName: TextView? = null
        var addNewLocation: android.widget.ImageView? = null
        var deleteLocation: android.widget.ImageView? = null
        var divider: android.view.View? = null
    }

    /**
     * deleteLocation gets the delete icon's row, addNewLocation() comes from the add icon, and
     * addNewLocation(position) comes from tapping a row whose text is non-empty.
     */
    interface LocationClickListener {
        fun deleteLocation(position: Int)
        fun addNewLocation()
        fun addNewLocation(position: Int)
    }
}
