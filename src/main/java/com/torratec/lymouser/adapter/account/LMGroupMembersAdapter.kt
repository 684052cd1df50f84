/*
 * Lists a group's members in a RecyclerView, showing each member's name (or the mobile number when
 * the name is null) and a coloured status label. Each row's delete icon reports its position and
 * the member id to memberListener. The caller then decides whether to call removeAt, which edits
 * the shared members list and notifies the RecyclerView.
 */
package com.torratec.lymouser.adapter.account

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.group.LMGroupDetailsResponse
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMGroupMembersAdapter(
    private val context: Context,
    private val members: ArrayList<LMGroupDetailsResponse.Member>
) : RecyclerView.Adapter<LMGroupMembersAdapter.InvitationViewHolder>() {

    /**
     * Must be set before any delete icon is tapped, because the click handler dereferences it with
     * !!.
     */
    var memberListener: MemberListener? = null

    interface MemberListener {
        fun deleteMember(position: Int, memberId: String)
    }

    inner class InvitationViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvitationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_add_member, parent, false)
        return InvitationViewHolder(view)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    /**
     * Row tags hold positions from the last bind, so the range change after a removal rebinds the
     * later rows and rewrites their tags. For example, removing row 1 of 4 makes the old row 2
     * rebind with tag 1.
     */
    fun removeAt(position: Int) {
        members.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, members.size)
    }


    override fun onBindViewHolder(holder: InvitationViewHolder, position: Int) {
        val member = members[position]
        if (member.name != null) {
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.contactName)).text = member.name
        } else {
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.contactName)).text = member.mobile
        }

        // Status codes map as follows: 1 is accepted in the theme colour, 2 is rejected in red,
        // and 0 is pending in light orange.
        if (member.status == 1) {
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).setTextColor(LMUtils.getColor(context, R.color.theme_color))
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).text = context.resources.getString(R.string.accepted)
        } else if (member.status == 2) {
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).setTextColor(LMUtils.getColor(context, R.color.red_color))
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).text = context.resources.getString(R.string.rejected)
        } else if (member.status == 0) {
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).setTextColor(LMUtils.getColor(context, R.color.light_orange))
            (holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.memberStatus)).text = context.resources.getString(R.string.pending)
        }

        // The position is stored on the icon and read back on click, so the handler uses the
        // position from the last bind. The member at that position must have a non-null id.
        holder.itemView.findViewById<ImageView>(R.id.deleteMember).tag = holder.adapterPosition
        holder.itemView.findViewById<ImageView>(R.id.deleteMember).setOnClickListener { v ->
            memberListener!!.deleteMember(v.tag as Int, members[v.tag as Int].id!!)
        }
    }
}
