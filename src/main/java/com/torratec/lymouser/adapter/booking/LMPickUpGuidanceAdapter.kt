/*
 * Shows pickup points in a RecyclerView as rows with a radio image and a label. Tapping a row
 * stores its position in selectedPosition, tells the listener and redraws every row so only that
 * row shows as checked. Tapping the row's preferredPickUp area asks the listener for directions
 * instead. With isSigleLocation set, the radio image is hidden.
 */
package com.torratec.lymouser.adapter.booking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

class LMPickUpGuidanceAdapter(context: Context,
                              private var pickUpList: List<LMLocation>?, val isSigleLocation:Boolean) : RecyclerView.Adapter<LMPickUpGuidanceAdapter.PickUpHolder>() {

    private var itemClickListener: OnItemClickListener? = null

    /**
     * -1 matches no adapter position, so no row is checked until the first tap.
     */
    private var selectedPosition = -1

    override fun getItemCount(): Int {
        // A null list gives zero rows.
        return if (pickUpList != null) {
            pickUpList!!.size
        } else 0
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    override fun onBindViewHolder(holder: PickUpHolder, position: Int) {
        if (pickUpList != null) {
            val location = pickUpList!![position]
            // Compares against the holder's current adapter position, not the bound position
            // argument.
            if (selectedPosition == holder.adapterPosition) {
                holder.itemView.findViewById<ImageView>(R.id.pickUpSelect).setImageResource(R.drawable.radio_blue_checked)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.pickUpSelect).setImageResource(R.drawable.radio_blue_unchecked)
            }
            var pickUpLocation = holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.pickUpLocation)
            // Falls back to terminalName when name is null.
            LMUtils.setValueToView(pickUpLocation, location.name?: location.terminalName)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // selectedPosition takes the adapter position at tap time, while the listener
                    // gets the position captured when the row was bound.
                    selectedPosition = holder.adapterPosition
                    itemClickListener?.selectPickUpLocation(position,location)
                    // A full refresh rebinds every row so the row checked before goes back to
                    // unchecked.
                    notifyDataSetChanged()
                }
            })
            holder.itemView.findViewById<RelativeLayout>(R.id.preferredPickUp).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    itemClickListener?.showDirection(location)
                }
            })
            if(isSigleLocation){
                holder.itemView.findViewById<ImageView>(R.id.pickUpSelect).visibility = View.GONE
            }else{
                holder.itemView.findViewById<ImageView>(R.id.pickUpSelect).visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickUpHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_pickup_guidance, parent, false)
        return PickUpHolder(view)
    }

    class PickUpHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * selectPickUpLocation fires on a row tap and showDirection on a preferredPickUp tap. Both are
     * skipped when no listener has been set.
     */
    interface OnItemClickListener {
        fun selectPickUpLocation(position: Int,pickUpLocation: LMLocation)
        fun showDirection(pickUpLocation: LMLocation)
    }
}
