/*
 * Shows notification rows in a RecyclerView, binding each row's title, message and creation date
 * from the list passed to the constructor. The adapter keeps that same list object and has no
 * setter, so code that changes the list from outside must call a notify method itself for the rows
 * to refresh.
 */
package com.torratec.lymouser.adapter.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.notification.LMNotificationResponse
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.list_item_notification.view.*

class LMNotificationListAdapter(
    val activityContext: FragmentActivity,
    val notifications: ArrayList<LMNotificationResponse.Notification>
) : RecyclerView.Adapter<LMNotificationListAdapter.ViewHolder>() {

    // The row count follows the list's current size, so an empty list shows no rows.
    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        LMUtils.setValueToView(holder.itemView.notificationTitle, notification.title)
        LMUtils.setValueToView(holder.itemView.notificationDescription, notification.message)
        // The raw createdAt string and the two pattern strings go to LMUtils.getDate, and the row
        // shows whatever text it returns.
        LMUtils.setValueToView(
            holder.itemView.notificationDate,
            LMUtils.getDate(
                activityContext,
                notification.createdAt,
                "yyyy-MM-dd hh:mm:ss",
                "dd MMM yyyy"
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_notification, parent, false)
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
