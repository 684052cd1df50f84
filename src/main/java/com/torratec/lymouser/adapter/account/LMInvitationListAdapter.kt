/*
 * Shows a list of LMInvitationData in a RecyclerView and hands Accept and Reject taps to one
 * InvitationListener. The adapter keeps the list reference passed in, so removeAt also changes the
 * caller's list. Clicks report the invitation and its adapter position as they are at tap time.
 */
package com.torratec.lymouser.adapter.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.group.LMInvitationData

/**
 * Pending invitations to join a business or family account. Each row shows the invitation's title
 * and message with Accept and Reject; the listener sends the answer and, once the server confirms,
 * the screen drops the row with [removeAt].
 */
class LMInvitationListAdapter(
    private val context: Context,
    private val invitations: ArrayList<LMInvitationData>
) : RecyclerView.Adapter<LMInvitationListAdapter.InvitationViewHolder>() {

    interface InvitationListener {
        fun accept(invitationData: LMInvitationData, position: Int)
        fun reject(invitationData: LMInvitationData, position: Int)
    }

    private var listener: InvitationListener? = null

    fun setInvitationListener(listener: InvitationListener?) {
        this.listener = listener
    }

    /**
     * Removes one row; positions out of range are ignored.
     */
    fun removeAt(position: Int) {
        if (position < 0 || position >= invitations.size) return
        invitations.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one are also rebound; for example, removing position 1 of 5
        // leaves 4 rows and refreshes positions 1 to 3.
        notifyItemRangeChanged(position, invitations.size - position)
    }

    override fun getItemCount(): Int = invitations.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_views_invitation, parent, false)
        return InvitationViewHolder(view)
    }

    override fun onBindViewHolder(holder: InvitationViewHolder, position: Int) {
        val invitation = invitations[position]
        // A null title shows as empty text, while the message view is hidden entirely when the
        // message is null or empty.
        holder.title.text = invitation.title ?: ""
        val message = invitation.message
        holder.message.text = message ?: ""
        holder.message.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.accept.setOnClickListener {
            // The position is read at tap time, so after removeAt shifts rows the listener still
            // gets the invitation now shown in this row; taps at NO_POSITION are dropped.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener?.accept(invitations[pos], pos)
        }
        holder.reject.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener?.reject(invitations[pos], pos)
        }
    }

    class InvitationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.invitation_title)
        val message: TextView = view.findViewById(R.id.invitation_message)
        val accept: TextView = view.findViewById(R.id.invitation_accept)
        val reject: TextView = view.findViewById(R.id.invitation_reject)
    }
}
