/*
 * Supplies cells for an AdapterView grid from a list of LMSplitFareUser, choosing for each user
 * between the add-tile look and a member cell. The list is replaced only through
 * setSplitFareUsers, which asks the grid to redraw. getItemId returns the plain position, so ids
 * do not stay stable across replacements. Each cell reuses a convertView and its tagged
 * ViewHolder, so every branch sets the visibility of price and status explicitly.
 */
package com.torratec.lymouser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMSplitFareUser

/**
 * Grid of the people sharing the fare: the rider (status 3), each invitee (status 0 pending,
 * 1 accepted, 2 declined) and, last, the "add" tile (a user with an imageId and no status).
 * Each cell shows the photo, the name, the share ("currency priceRange") and the status.
 */
class LMSplitFareUserAdapter(private val context: Context, users: ArrayList<LMSplitFareUser>) : BaseAdapter() {

    private var users: ArrayList<LMSplitFareUser> = users

    fun setSplitFareUsers(users: ArrayList<LMSplitFareUser>) {
        this.users = users
        notifyDataSetChanged()
    }

    override fun getCount(): Int = users.size

    override fun getItem(position: Int): LMSplitFareUser = users[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view gets its ViewHolder in its tag, and a recycled view already carries one, so
        // the cast below relies on every inflated view being tagged here.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_views_split_fare_user, parent, false).also {
            it.tag = ViewHolder(it)
        }
        val holder = view.tag as ViewHolder
        val user = users[position]

        // Falls back to the mobile number, then to an empty string when both are null.
        holder.name.text = user.name ?: user.mobile ?: ""

        // A user with any status, even 0, is a member; only a null status together with a non-zero
        // drawable id marks the add tile.
        val isAddTile = user.status == null && user.imageId != 0
        if (isAddTile) {
            Glide.with(context).clear(holder.image)
            holder.image.setImageResource(user.imageId)
            holder.price.visibility = View.GONE
            holder.status.visibility = View.GONE
        } else {
            Glide.with(context)
                .load(user.image)
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.profile_pic_dummy).error(R.drawable.profile_pic_dummy))
                .into(holder.image)
            val price = user.priceRange
            if (price.isNullOrEmpty()) {
                holder.price.visibility = View.GONE
            } else {
                holder.price.visibility = View.VISIBLE
                // For example, currency "USD" and priceRange "12" show "USD 12", while an empty
                // currency shows just "12".
                holder.price.text = if (user.currency.isNullOrEmpty()) price else "${user.currency} $price"
            }
            val statusText = when (user.status) {
                3 -> R.string.views_split_status_me
                1 -> R.string.views_split_status_accepted
                2 -> R.string.views_split_status_rejected
                0 -> R.string.views_split_status_pending
                else -> 0
            }
            // Android resource ids are never 0, so 0 serves as "no label": an unknown or null
            // status hides the status text.
            if (statusText == 0) {
                holder.status.visibility = View.GONE
            } else {
                holder.status.visibility = View.VISIBLE
                holder.status.setText(statusText)
            }
        }
        return view
    }

    private class ViewHolder(view: View) {
        val image: ImageView = view.findViewById(R.id.split_user_image)
        val name: TextView = view.findViewById(R.id.split_user_name)
        val price: TextView = view.findViewById(R.id.split_user_price)
        val status: TextView = view.findViewById(R.id.split_user_status)
    }
}
