/*
 * Shows saved payment cards in a RecyclerView and reports row actions back through a
 * CreditCardListener set with setListener. Each bound row shows the masked card number and a
 * variant image. Its edit and delete buttons carry the card object as their tag. When accounts are
 * linked to the card, a nested list shows them. Expired cards show an info icon whose tooltip text
 * depends on whether any account uses the card, and binding such a row also notifies the listener.
 * remove lets the host drop a row after a delete.
 */
package com.torratec.lymouser.adapter.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.adapter.account.LMAccountDefaultCardAdapter
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.credit_card_list_item.view.*

class LMCreditCardListAdapter(
    private val context: Context,
    private var paymentList: ArrayList<LMCardListResponse.Data>
) : RecyclerView.Adapter<LMCreditCardListAdapter.ViewHolder>() {

    private var creditCardListener: CreditCardListener? = null

    // The id equals the row position, so the ids of later rows shift after remove.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun remove(position: Int) {
        /**
         * This deletes from the same list object the caller passed in. It then announces the
         * removal and rebinds from that position onward, so later rows get their new positions for
         * click callbacks.
         */
        paymentList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, paymentList.size)
    }

    fun setListener(creditCardListener: CreditCardListener?) {
        this.creditCardListener = creditCardListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val payment = paymentList[position]
        // responseData must be non-null or binding throws; cardSummary follows three groups of
        // asterisks.
        LMUtils.setValueToView(
            holder.itemView.creditCardNumber,
            "**** **** **** ${payment.responseData!!.cardSummary}"
        )
        holder.itemView.cardImage.visibility = View.VISIBLE
        holder.itemView.editDeleteLayout.visibility = View.VISIBLE
        holder.itemView.editCard.tag = payment
        holder.itemView.deleteCard.tag = payment
        holder.itemView.creditCardExpiryInfo.tag = payment
        LMUtils.setCardVariantImage(
            holder.itemView.cardImage,
            payment.responseData!!.paymentMethodVariant!!
        )
        // Clicks report holder.adapterPosition, not the position at bind time, so the index stays
        // current after rows above are removed. A listener must be set before any click, because
        // it is dereferenced with !!.
        holder.itemView.editCard.setOnClickListener(View.OnClickListener {
            creditCardListener!!.editCard(holder.adapterPosition, it.tag as LMCardListResponse.Data)
        })
        holder.itemView.deleteCard.setOnClickListener(View.OnClickListener {
            creditCardListener!!.deleteCard(
                holder.adapterPosition,
                it.tag as LMCardListResponse.Data
            )
        })
        // Accounts are gathered in a fixed order: personal, family, business, then groups, and all
        // four lists must be non-null. Each personal entry is renamed to the localized "personal"
        // label before it is added.
        val accountList = arrayListOf<LMGroup>()
        if (!payment.personal!!.isEmpty()) {
            payment.personal?.forEach {
                it.name = context.resources.getString(R.string.personal)
                accountList.add(it)
            }
        }
        if (!payment.family!!.isEmpty())
            accountList.addAll(payment.family!!)
        if (!payment.business!!.isEmpty())
            accountList.addAll(payment.business!!)
        if (!payment.groups!!.isEmpty())
            accountList.addAll(payment.groups!!)
        if (!accountList.isEmpty()) {
            holder.itemView.defaultCardLayout.visibility = View.VISIBLE
            holder.itemView.defaultCardAccountList.adapter =
                LMAccountDefaultCardAdapter(context, accountList)
            LMUtils.setListViewHeightBasedOnChildren(holder.itemView.defaultCardAccountList)
        }

        // cardExpired fires every time an expired card's row is bound, including re-binds while
        // scrolling, and it needs a listener to be set.
        if (payment.expiryStatus!!) {
            creditCardListener!!.cardExpired(paymentList[holder.adapterPosition])
            holder.itemView.creditCardExpiryInfo.visibility = View.VISIBLE
        } else {
            holder.itemView.creditCardExpiryInfo.visibility = View.GONE
        }

        // The tooltip uses the account-specific message when this row's accountList is non-empty,
        // and the generic expiry message otherwise.
        holder.itemView.creditCardExpiryInfo.setOnClickListener {
            if (accountList.isNotEmpty())
                LMUtils.showToolTipBottom(
                    it,
                    context.resources.getString(R.string.credit_card_expiry_tool_message_account)
                )
            else
                LMUtils.showToolTipBottom(
                    it,
                    context.resources.getString(R.string.credit_card_expiry_tool_message)
                )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.credit_card_list_item, parent, false)
        )
    }

    interface PaymentSelectListener {
        fun selectPayment(paymentData: LMCardListResponse.Data)
    }

    interface CreditCardListener {
        fun editCard(position: Int, paymentData: LMCardListResponse.Data)
        fun deleteCard(position: Int, paymentData: LMCardListResponse.Data)
        fun cardExpired(paymentData: LMCardListResponse.Data)
    }

}
