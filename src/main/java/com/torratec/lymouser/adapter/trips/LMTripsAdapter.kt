/*
 * Shows a RecyclerView list of LMTripResponse.Trip rows from the adapter_trips layout. Each row
 * holds the booking date and time, fare, user name, profile, drop-off label and a cancel marker,
 * over a background resource chosen by the caller. Trips are only appended with setTripList or
 * wiped with clearList, and each change is announced to RecyclerView. A row click goes to the
 * optional onItemClick listener with the trip at the row's current position.
 */
package com.torratec.lymouser.adapter.trips

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMTripsAdapter(val context: Context, private val layoutBg: Int) : RecyclerView.Adapter<LMTripsAdapter.ViewHolder>() {

    private var tripList = ArrayList<LMTripResponse.Trip>()
    /**
     * Optional; while it is null, row clicks do nothing.
     */
    var onItemClick: OnItemClick? = null

    fun clearList(){
        tripList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = tripList.size

    /**
     * Appends rather than replaces, announcing each insert on its own. With 3 trips shown and 2
     * passed in, they land at 3 and 4, and notifyItemInserted fires for 3, then 4. An empty list
     * adds nothing.
     */
    fun setTripList(trips: ArrayList<LMTripResponse.Trip>) {
        var index = tripList.size
        for (i in trips.indices) {
            tripList.add(index++, trips[i])
            notifyItemInserted(index - 1)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClick {
        fun onItemClick(tripData: LMTripResponse.Trip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_trips, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The trip is looked up by adapterPosition, not by the position argument.
        val tripData = tripList[holder.adapterPosition]

        // Date and time both come from bookingTime, read with the pattern yyyy-MM-dd kk:mm:ss.
        // This row renders dd MMM yyyy and the next renders kk:mm, where kk counts hours from 1 to
        // 24.
        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.date), LMUtils.getDate(context, tripData.bookingTime, "yyyy-MM-dd kk:mm:ss", "dd MMM yyyy"))
        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.time), LMUtils.getDate(context,  tripData.bookingTime, "yyyy-MM-dd kk:mm:ss", "kk:mm"))


        // The fare stays empty if no branch below sets it, for example with a one-element
        // splitFare and no finalFare. With more than one split, only the first split's amount is
        // shown. Otherwise finalFare is parsed to a double, passed through roundTwoDecimals and
        // followed by the currency.
        var fare = ""
        if (tripData.splitFare != null) {
            if (tripData.splitFare!!.size > 1) {
                fare = "${tripData.splitFare!![0].amount} ${tripData.currency}"
            } else if (tripData.fare != null && tripData.fare!!.finalFare != null) {
                fare = if (tripData.fare!!.finalFare.equals("0", true)) {
                    "${LMUtils.roundTwoDecimals(context, tripData.fare!!.finalFare?.toDoubleOrNull())} ${tripData.currency}"
                } else {
                    "${LMUtils.roundTwoDecimals(context, tripData.fare!!.finalFare?.toDoubleOrNull())} ${tripData.currency}"
                }
            }
        } else if (tripData.fare != null && tripData.fare!!.finalFare != null) {
            fare = if (tripData.fare!!.finalFare.equals("0", true)) {
                "${LMUtils.roundTwoDecimals(context, tripData.fare!!.finalFare?.toDoubleOrNull())} ${tripData.currency}"
            } else {
                "${LMUtils.roundTwoDecimals(context, tripData.fare!!.finalFare?.toDoubleOrNull())} ${tripData.currency}"
            }
        }
        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.fare), fare)

        if (tripData.user != null)
            LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.name), tripData.user!!.fName + " " + tripData.user!!.lName)
        else
            LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.name), "")

        if (tripData.group!=null) {
            // An accountType of 1 shows the personal string resource; any other or null type shows
            // the group's own name.
            if (tripData.group!!.accountType!=null && 1 == tripData.group!!.accountType ) {
                LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.profile), context.resources.getString(R.string.personal))
            } else {
                LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.profile), tripData.group!!.groupName)
            }
        } else {
            LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.profile), "")
        }

        if (tripData.dropOff != null) {
            // The drop-off name wins over the address. With neither, the field is set to empty so
            // a recycled row keeps no old text.
            if (tripData.dropOff!!.name!=null ) {
                LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.address), tripData.dropOff!!.name)
            } else if (tripData.dropOff!!.address!=null) {
                LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.address), tripData.dropOff!!.address)
            } else {
                LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.address), "")
            }
        } else {
            LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.address), "")
        }

        // Status 6 shows cancelStatus. Any other status makes it INVISIBLE, which keeps its space
        // in the layout.
        if (tripData.status != null && 6 == tripData.status) {
            holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cancelStatus).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.cancelStatus).visibility = View.INVISIBLE
        }

        // Every row gets the same layoutBg passed to the constructor.
        holder.itemView.findViewById<RelativeLayout>(R.id.trips_adapter_layout).setBackgroundResource(layoutBg)

        //on item click
        holder.itemView.setOnClickListener {
            //check interface is init
            onItemClick?.let { _onItemClick ->
                //call on item click method
                _onItemClick.onItemClick(tripList[holder.adapterPosition])
            }
        }
    }
}
