/*
 * Backs a ListView of booking route stops, where each row shows a stop's address, its pin image
 * and an arrival time worked out from the stop's ETA. getView reuses rows through the ViewHolder
 * stored in the view tag. setLocationList replaces the list and turns on ETA display.
 * updateDropOffEta writes a new ETA into the last stop. Both then redraw the list.
 */
package com.torratec.lymouser.adapter.booking

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

/**
 * Class responsible to provide list of booking route list adapter.
 */
class LMBookingRouteAdapter(private val context: Context,
                            private var locations: ArrayList<LMLocation>) : BaseAdapter() {

    /**
     * While false, getView puts "--" in every ETA field whatever the stop holds; only
     * setLocationList sets it to true.
     */
    var updateEta: Boolean = false
    var etaTime: Int = 0

    override fun getItem(position: Int): LMLocation {
        return locations[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        val location = locations[position]

        if (convertView == null) {
            // The cast requires the adapter's context to be an Activity, or it throws
            // ClassCastException on the first inflate.
            val inflater = (context as Activity).layoutInflater
            convertView = inflater.inflate(R.layout.book_route_list_item, parent, false)

            viewHolder = ViewHolder()
            viewHolder.addressText = convertView
                    .findViewById<View>(R.id.search_location_text_view) as LMGothamRoundedBookTextView
            viewHolder.etaTime = convertView
                    .findViewById<View>(R.id.etaTime) as LMGothamRoundedBoldTextView
            viewHolder.dotImage = convertView
                    .findViewById<View>(R.id.location_dot) as ImageView

            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        if (location != null) {
            LMUtils.setValueToView(viewHolder.addressText, location.address)
            // A null ETA, "--" or an empty string all show "--". Any other value must be an
            // integer count of minutes, since toInt throws otherwise; for example "5" becomes 300
            // seconds for getArrivalTime.
            if (updateEta) {
                val eta = location.eta
                if (eta != null) {
                    if (!"--".equals(eta, ignoreCase = true)) {
                        if ("".equals(eta, ignoreCase = true)) {
                            LMUtils.setValueToView(viewHolder.etaTime, "--")
                        } else {
                            // Visibility is only set here, so a recycled row keeps whatever
                            // visibility it had before in the "--" branches.
                            viewHolder.etaTime?.visibility = View.VISIBLE
                            // eta is given in minutes
                            val arrivalTime = LMUtils
                                    .getArrivalTime(context, (eta.toInt() * 60))
                            LMUtils.setValueToView(viewHolder.etaTime, arrivalTime)
                        }
                    } else {
                        LMUtils.setValueToView(viewHolder.etaTime, "--")
                    }
                } else {
                    LMUtils.setValueToView(viewHolder.etaTime, "--")
                }
            } else {
                LMUtils.setValueToView(viewHolder.etaTime, "--")
            }
            // Every stop must carry a non-null pin drawable id, or the !! throws.
            viewHolder.dotImage!!.setImageResource(location.pin!!)
        }

        return convertView!!
    }

    fun setLocationList(locations: ArrayList<LMLocation>) {
        etaTime = 0
        updateEta = true
        // The caller's list is kept by reference, so later changes to it show up on the next
        // redraw.
        this.locations = locations
        notifyDataSetChanged()
    }

    /**
     * Treats the last stop as the drop-off. An empty list is left alone and no redraw happens; the
     * ETA is only shown once updateEta is true.
     */
    fun updateDropOffEta(eta: String) {
        if (locations.size > 0) {
            val location = locations[locations.size - 1]
            if (location != null) {
                location.eta = eta
            }
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return locations.size
    }

    class ViewHolder {
        var addressText: TextView? = null
        var dotImage: ImageView? = null
        var etaTime: TextView? = null

    }
}
