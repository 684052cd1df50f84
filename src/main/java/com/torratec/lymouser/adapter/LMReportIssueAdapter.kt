/*
 * Lists issue types by name in a RecyclerView, reusing the question row layout, and passes the
 * tapped LMIssueTypeModel to an optional OnItemClick listener.
 */
package com.torratec.lymouser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.utils.LMUtils

import kotlinx.android.synthetic.main.adapter_question_answers_list.view.*

class LMReportIssueAdapter (private val issueList: ArrayList<LMIssueTypeModel>
) : RecyclerView.Adapter<LMReportIssueAdapter.ViewHolder>() {

    var onItemClick : OnItemClick? = null

    override fun getItemCount(): Int {
        return issueList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row data is looked up through the holder's adapterPosition rather than the position
        // argument.
        val adapterPosition = holder.adapterPosition
        val issueData = issueList[adapterPosition]
        LMUtils.setValueToView(holder.itemView.question_item,issueData.name)
        holder.itemView.setOnClickListener {
            if(onItemClick!=null){
                // The index is read again when the tap happens, so the listener reports the item
                // at the holder's current adapter position, not the one captured at bind time;
                // taps do nothing while onItemClick is null.
                val issueData = issueList[holder.adapterPosition]
                onItemClick!!.onItemClick(issueData)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_question_answers_list,parent,false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClick{
        fun onItemClick(issueData: LMIssueTypeModel)
    }
}
