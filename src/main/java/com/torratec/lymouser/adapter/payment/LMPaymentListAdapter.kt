/*
 * Shows payment methods (cards or cash) as single-choice radio rows, with edit and delete icons on
 * card rows. Selection is held in two places: each LMPaymentData.isSelected flag and the adapter's
 * selectedPosition, selectedButton and selectedPaymentData fields. onBindViewHolder rebuilds the
 * checks from the flags. The row and radio click handlers update the flags, rebind everything with
 * notifyDataSetChanged, then report to the SelectPayment listener. setSelectPayment must be called
 * before edit or delete is tapped, because those handlers dereference the listener with !!.
 */
package com.torratec.lymouser.adapter.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.ArrayList

/**
 * fromAccount chooses the row background, and fromPending hides the edit/delete actions on every
 * row.
 */
class LMPaymentListAdapter(private val context: Context,private val paymentList: ArrayList<LMPaymentData>,
                           private val fromAccount: Boolean, cardReference: String?,
                            private val fromPending: Boolean = false) :
    RecyclerView.Adapter<LMPaymentListAdapter.ViewHolder>() {

    /**
     * Index of the row whose flag is set. It is 0 until a bind or click finds a selected row.
     */
    private var selectedPosition: Int = 0
    /**
     * Button of the selected row, unchecked in place when another row is picked.
     */
    private var selectedButton: RadioButton? = null
    /**
     * Set during binding to the last bound row with isSelected true. Click handlers compare its
     * paymentMethodId case-insensitively to ignore taps on the current choice.
     */
    var selectedPaymentData: LMPaymentData? = null
    private var selectPaymentListener: SelectPayment? = null

    override fun getItemCount(): Int {
        return paymentList.size
    }

    /**
     * Keeps selectedPosition pointing at the same entry, e.g. selected 3, remove 1, gives selected
     * 2. Removing the selected row clears only selectedButton. The range change rebinds the
     * shifted rows so their radio tags get their new positions.
     */
    fun remove(position: Int) {
        paymentList.removeAt(position)
        if (position == selectedPosition) {
            selectedButton = null
        } else if (position < selectedPosition) {
            selectedPosition--
        }
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, paymentList.size)
    }

    fun setSelectPayment(selectPayment: SelectPayment) {
        selectPaymentListener = selectPayment
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val paymentData = paymentList[position]
        if (paymentData.card != null) {
            // Card rows show a masked summary and a brand image, which requires card.paymentMethod
            // to be non-null.
            LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.payment_method_name), "**** " + paymentData.card!!.cardSummary)
            holder.itemView.findViewById<ImageView>(R.id.card_image).visibility = View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.editDeleteLayout).visibility = View.VISIBLE
            LMUtils.setCardVariantImage(
                holder.itemView.findViewById<ImageView>(R.id.card_image),
                paymentData.card!!.paymentMethod!!
            )
        }else if (paymentData.cash != null) {
            holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.payment_method_name).text = paymentData.cash!!.name
            holder.itemView.findViewById<ImageView>(R.id.card_image).visibility = View.GONE
            holder.itemView.findViewById<LinearLayout>(R.id.editDeleteLayout).visibility = View.INVISIBLE
        }

        holder.itemView.apply {
            val radioBtn=findViewById<RadioButton>(R.id.select_payment)
             // The tag carries the bound position so the click handlers can find this row's list
             // entry. It is refreshed on every bind.
             radioBtn.tag = position

            if (position == 0 && paymentData.isSelected) {
                if(radioBtn.isChecked) {
                    selectedButton = findViewById(R.id.select_payment)
                    selectedPosition = 0
                }
            }
            // Views are recycled, so the else branch clears a check left over from a row bound
            // earlier into this view.
            if (paymentData.isSelected) {
                selectedPaymentData=paymentData
                radioBtn.isChecked = true
                selectedButton = findViewById(R.id.select_payment)
                selectedPosition = position
            } else {
                radioBtn.isChecked = false
            }

            // Android has already checked the button when this runs. The handler clears the
            // previous row's button and flag, records the new row, sets its flag, rebinds all rows
            // and notifies the listener.
            findViewById<RadioButton>(R.id.select_payment).setOnClickListener {

                val radioButton = it as RadioButton
                val pos = radioButton.tag as Int
                // Ignore clicks on the payment method that is already selected
                if(selectedPaymentData != null  && selectedPaymentData!!.paymentMethodId.equals(paymentList[pos].paymentMethodId, ignoreCase = true)){
                    return@setOnClickListener
                }
                if (radioButton.isChecked) {
                    if (selectedButton != null) {
                        selectedButton?.isChecked = false
                        paymentList[selectedPosition].isSelected = false
                    }
                    selectedButton = radioButton
                    selectedPosition = pos
                } else {
                    selectedButton = null
                }
                paymentList[pos].isSelected = radioButton.isChecked
                notifyDataSetChanged()
                selectPaymentListener?.selectPayment(paymentList[pos])
            }

            // A tap anywhere on the row acts like a tap on the radio, provided the RadioButton is
            // the first child of cardLayout. Unlike the radio handler, it forces the check on.
            findViewById<RelativeLayout>(R.id.cardLayout).setOnClickListener {
                val parent = it as RelativeLayout
                if (parent.getChildAt(0) is RadioButton) {
                    val radioButton = parent.getChildAt(0) as RadioButton
                    val pos = radioButton.tag as Int

                    if(selectedPaymentData != null  && selectedPaymentData!!.paymentMethodId.equals(paymentList[pos].paymentMethodId, ignoreCase = true)){
                        return@setOnClickListener
                    }
                    radioButton.isChecked = true
                    if (selectedButton != null) {
                        selectedButton?.isChecked = false
                        paymentList[selectedPosition].isSelected = false
                    }
                    selectedButton = radioButton
                    selectedPosition = pos
                    paymentList[pos].isSelected = radioButton.isChecked
                    notifyDataSetChanged()
                    selectPaymentListener?.selectPayment(paymentList[pos])
                }
            }

            findViewById<ImageView>(R.id.deleteCard).setOnClickListener {

                // adapterPosition gives the row's current place rather than the position captured
                // at bind time.
                selectPaymentListener!!.deletePayment(holder.adapterPosition, paymentData)

            }
            findViewById<ImageView>(R.id.editCard).setOnClickListener {
                selectPaymentListener!!.editPayment(holder.adapterPosition, paymentData)
            }
        }

        // Overrides the visibility set in the card/cash branch above. Pending mode hides the
        // actions. Otherwise cash rows keep the space but make it invisible.
        if(fromPending){
            holder.itemView.findViewById<LinearLayout>(R.id.editDeleteLayout).visibility = View.GONE
        }else{
            if(paymentData.cash==null){
                holder.itemView.findViewById<LinearLayout>(R.id.editDeleteLayout).visibility = View.VISIBLE
            }else{
                holder.itemView.findViewById<LinearLayout>(R.id.editDeleteLayout).visibility = View.INVISIBLE
            }
        }

        if(fromAccount){
            holder.itemView.background  = LMUtils.getDrawable(context, R.drawable.white_button_bg)
        }else{
            holder.itemView.background  = LMUtils.getDrawable(context, R.drawable.edit_text_bg)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.payment_list_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Ids equal positions, so an id follows the slot, not the payment entry.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Implemented by the screen that hosts the list. It receives the row position and data for
     * edit and delete, and the newly chosen entry for select.
     */
    interface SelectPayment{
        fun deletePayment(position: Int,paymentData: LMPaymentData)
        fun editPayment(position: Int,paymentData: LMPaymentData)
        fun selectPayment(paymentData:LMPaymentData)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
