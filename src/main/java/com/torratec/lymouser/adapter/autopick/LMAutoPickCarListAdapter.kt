/*
 * Shows the vehicle choices for an auto-pick ride, one row per LMDriver, each with type name,
 * rounded estimated price, ETA and image, and highlights one selected row. selectedPosition starts
 * at 0, so the first row is highlighted until a tap. A tap moves the selection, passes that car to
 * onItemClick and redraws every row so only the new choice keeps the highlight colour.
 */
package com.torratec.lymouser.adapter.autopick

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import kotlin.math.roundToInt

class LMAutoPickCarListAdapter(
    private val homeActivity: LMHomeActivity,
    private val carList: List<LMDriver>,
    val onItemClick: ((LMDriver) -> Unit)? = null
) :
    RecyclerView.Adapter<LMAutoPickCarListAdapter.AutoPickViewHolder>() {

    private var selectedPosition = 0

    class AutoPickViewHolder(
        val containerView: View
    ) : RecyclerView.ViewHolder(containerView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AutoPickViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_autopick_cell, parent, false)
        return AutoPickViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return carList.size
    }

    override fun onBindViewHolder(holder: AutoPickViewHolder, position: Int) {
        val car = carList[holder.adapterPosition]

        LMUtils.setValueToView(
            holder.containerView.findViewById<LMGothamRoundedMediumTextView>(R.id.carTypeName),
            car.vehicleTypeName
        )

        // The ETA text defaults to 1 plus the seconds string and is replaced only when eTA is
        // above zero. For example, eTA 4 with eTAUnit "min" shows "4 min", while a null or zero
        // eTA shows 1 with the seconds label.
        var unitSymbol: String? = homeActivity.resources.getString(R.string.sec)

        var eta: Int? = 1

        if ((car.eTA ?: 0) > 0) {

            eta = car.eTA

            unitSymbol = car.eTAUnit
        }

        // The price is rounded to a whole number and placed after the currency text, so 12.5
        // becomes 13.
        LMUtils.setValueToView(
            holder.containerView.findViewById<LMGothamRoundedBoldTextView>(R.id.carTypePrice),
            "${car.currency} ${car.totalEstimatedPrice?.roundToInt()}"
        )

        LMUtils.setValueToView(
            holder.containerView.findViewById<LMGothamRoundedBookTextView>(R.id.carTypeEta),
            "$eta $unitSymbol"
        )

        // A null image id falls back to 0, which leaves the image view without a picture.
        holder.containerView.findViewById<ImageView>(R.id.carTypeImage)
            .setImageResource(car.vehicleTypeImage?: 0)

        if (holder.adapterPosition == selectedPosition) {
            holder.containerView.setBackgroundColor(
                LMUtils.getColor(
                    homeActivity,
                    R.color.autoPickcellColor
                )
            )
        } else {
            holder.containerView.setBackgroundColor(
                LMUtils.getColor(
                    homeActivity,
                    R.color.transparent
                )
            )
        }

        // notifyDataSetChanged is needed because the previously selected row must also rebind to
        // drop its highlight.
        holder.containerView.setOnClickListener { view ->
            selectedPosition = holder.adapterPosition
            onItemClick?.invoke(car)
            notifyDataSetChanged()
        }
    }
}
