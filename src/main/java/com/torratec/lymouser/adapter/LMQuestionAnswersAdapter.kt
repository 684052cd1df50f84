/*
 * Lists help questions in a RecyclerView and sends each tapped row either deeper or to a help
 * request through one OnItemClick callback. A question whose subQuestion list is non-empty goes to
 * onItemClick, so the caller can show its sub-questions; any other question goes to onSendHelp.
 */
package com.torratec.lymouser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMQuestion
import com.torratec.lymouser.utils.LMUtils

import kotlinx.android.synthetic.main.adapter_question_answers_list.view.*

class LMQuestionAnswersAdapter(private val helpData: ArrayList<LMQuestion>, activityContext: FragmentActivity)
    : RecyclerView.Adapter<LMQuestionAnswersAdapter.ViewHolder>() {

    // Optional; taps are ignored while it is null.
    var onItemClick : OnItemClick? = null

    override fun getItemCount(): Int {
        return helpData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val questionData = helpData[position]
        LMUtils.setValueToView(holder.itemView.question_item,questionData.question)
        // The lambda captures questionData from this bind, so a recycled row gets a new listener
        // for the question it now shows.
        holder.itemView.setOnClickListener {
            if(onItemClick!=null){
                // A null and an empty subQuestion both count as a leaf, e.g. a question with zero
                // sub-questions goes to onSendHelp.
                if(questionData.subQuestion!=null && questionData.subQuestion!!.isNotEmpty()){
                    onItemClick!!.onItemClick(questionData)
                }else{
                    onItemClick!!.onSendHelp(questionData)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_question_answers_list,parent,false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClick{
        fun onItemClick(question: LMQuestion)
        fun onSendHelp(item: LMQuestion)
    }
}
