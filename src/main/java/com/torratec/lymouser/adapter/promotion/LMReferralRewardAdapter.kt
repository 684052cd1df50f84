/*
 * Binds incentive cards in a RecyclerView: title, description, amount and currency with a
 * remaining label, a remaining count formatted from a string resource, and an expiry line only
 * when a date exists. Referral incentives show an invite button and take their count from the
 * referralsCount passed at construction. Other incentives hide that button and compute the rides
 * left. Invite taps go to the optional onClickListener.
 */
package com.torratec.lymouser.adapter.promotion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.LMRebateAndCouponsResponse
import com.torratec.lymouser.utils.LMUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.list_item_referral_promotion.view.*

class LMReferralRewardAdapter(
    val activityContext: FragmentActivity,
    private val incentives: ArrayList<LMRebateAndCouponsResponse.Incentive>,
    val referralsCount: Int
) :
    RecyclerView.Adapter<LMReferralRewardAdapter.ViewHolder>() {

    // Set by the host screen; while it is null, invite taps do nothing.
    var onClickListener: OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_referral_promotion, parent, false)
        return ViewHolder(view)
    }

    // Holds no fields; the row's views are reached through synthetic properties on itemView.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return incentives.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val incentive = incentives[position];
        LMUtils.setValueToView(holder.itemView.title, incentive.name)
        LMUtils.setValueToView(holder.itemView.description, incentive.description)

        // The type is compared ignoring case, so "Referral" also takes this branch.
        if ("referral".equals(incentive.type, true)) {

            holder.itemView.invite_friends.visibility = View.VISIBLE;
            // For example, amountPerTrip 5 and currency USD give "5 USD " followed by the
            // remaining label.
            var remainingBalance = incentive.amountPerTrip.toString() + " "
            remainingBalance += incentive.currency + " "
            remainingBalance += activityContext.getString(R.string.ride_rebate_coupons_remaining)

            val remainingCount = activityContext.getString(R.string.remaining_rebate_count)
            // The first format argument is the shared referralsCount, so every referral row shows
            // the same count. For example, 2 and 10 for noOfAllowedRides.
            val remainingRebate = remainingCount.format(referralsCount, incentive.noOfAllowedRides)

            LMUtils.setValueToView(holder?.itemView?.remaining_rebate_text, remainingBalance);
            LMUtils.setValueToView(holder?.itemView?.remaining_rebate_count, remainingRebate);

        } else {
            // Stays null when the number of allowed rides is unknown
            val remainingRides = incentive.noOfAllowedRides?.let { it - (incentive.noOfRides ?: 0) };

            var remainingBalance = incentive.amountPerTrip.toString() + " "
            remainingBalance += incentive.currency + " "
            remainingBalance += activityContext.resources.getString(R.string.ride_rebate_coupons_remaining);

            val remainingCount = activityContext.getString(R.string.remaining_rebate_count)
            // Example: 10 allowed rides with 3 taken gives 7. A null ride count is treated as 0.
            val remainingRebate = remainingCount.format(remainingRides, incentive.noOfAllowedRides)

            LMUtils.setValueToView(holder?.itemView?.remaining_rebate_text, remainingBalance);
            LMUtils.setValueToView(holder?.itemView?.remaining_rebate_count, remainingRebate);
            // Hidden explicitly because a recycled holder may have shown a referral row before.
            holder.itemView.invite_friends.visibility = View.GONE;
        }

        // Copied to a local so the null check smart-casts.
        val expiryDate = incentive.incentiveExpiryDate
        if (expiryDate != null) {
            holder.itemView.expiry.visibility = View.VISIBLE;
            // The raw date goes through LMUtils.getTimeZoneDate and getDate with the pattern
            // yyyy-MM-dd hh:mm:ss and the display pattern dd MMM yyyy. The result is appended to
            // the expiry label.
            LMUtils.setValueToView(
                holder.itemView.expiry,
                activityContext.getString(R.string.expiry) +
                        LMUtils.getDate(
                            activityContext,
                            LMUtils.getTimeZoneDate(
                                expiryDate,
                                "yyyy-MM-dd hh:mm:ss"
                            ), "yyyy-MM-dd hh:mm:ss", "dd MMM yyyy",
                        )
            )
        } else {
            // Cleared so a reused row does not keep an earlier expiry.
            holder.itemView.expiry.visibility = View.GONE;
        }

        // The listener is attached on every bind, but the button is visible only on referral rows.
        // It always passes an empty message.
        holder.itemView.invite_friends.setOnClickListener {
            onClickListener?.onInviteFriends("");
        }

    }

    interface OnClickListener {
        fun onInviteFriends(message: String)
    }
}
