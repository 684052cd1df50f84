/*
 * Lists the friend entries of an offer-ride response in a RecyclerView, each row showing a name,
 * an amount with its currency and a creation date. The list starts as null and is filled only
 * through setFriendsDetails, which also redraws every row; until then the adapter reports zero
 * rows.
 */
package com.torratec.lymouser.adapter.offer_rides

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.offerrides.LMOfferRideResponse
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.list_item_offer_rides.view.*

class LMOfferRidesAdapter(
    val activityContext: FragmentActivity
) : RecyclerView.Adapter<LMOfferRidesAdapter.ViewHolder>() {

    private var friendsDetailsList: ArrayList<LMOfferRideResponse.FriendsDetail>? = null

    override fun getItemCount(): Int = friendsDetailsList?.size ?: 0

    // Passing null clears the list, because the item count then falls back to zero.
    fun setFriendsDetails(friendsDetailsList: ArrayList<LMOfferRideResponse.FriendsDetail>?) {
        this.friendsDetailsList = friendsDetailsList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because RecyclerView binds only positions below getItemCount, which is zero
        // while the list is null.
        val friendsDetails = friendsDetailsList!![position]
        // The last name is added after a space only when it is present, so fName "Sam" with lName
        // "Lee" shows "Sam Lee", and with a null lName shows just "Sam".
        LMUtils.setValueToView(
            holder.itemView.title,
            if (friendsDetails.lName != null) friendsDetails.fName + " ${friendsDetails.lName}" else friendsDetails.fName
        )
        // The text is whatever LMUtils.roundOneDecimals returns, then a space, then the currency:
        // "12.5" and "EUR" give "12.5 EUR".
        LMUtils.setValueToView(
            holder.itemView.amount,
            LMUtils.roundOneDecimals(
                activityContext,
                friendsDetails.amount
            ) + " ${friendsDetails.currency}"
        )
        LMUtils.setValueToView(
            holder.itemView.date, LMUtils.getDate(
                activityContext,
                friendsDetails.created_at,
                "yyyy-MM-dd kk:mm:ss",
                "dd MMM yyyy"
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_offer_rides, parent, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
