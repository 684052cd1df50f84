/*
 * Shows a list of vehicle options as rows that each work as either a +/- counter or an on/off
 * switch, and reports changes to a listener. Each row's increment, decrement and switch views are
 * tagged with the row's LMVehicleOptions, so the handlers write the new count into that same
 * object's optionValue before calling onAddition or onSubtraction. Binding first restores a row's
 * state from selectedOptions by option id, and falls back to optionValue when there is no entry.
 * setSelectedOptions does not refresh the list, so it must be called before setVehicleOptions.
 * setOnItemClick must also be called first, because the handlers and restored rows call the
 * listener through !!.
 */
package com.torratec.lymouser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMOption
import com.torratec.lymouser.models.LMVehicleOptions
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMVehicleOptionsAdapter() :
    RecyclerView.Adapter<LMVehicleOptionsAdapter.ViewHolder>() {

    /**
     * Keyed by LMVehicleOptions.id; an entry whose value is above zero marks that option as
     * already chosen when its row is bound.
     */
    private var selectedOptions: HashMap<Int, LMOption>?=null

    private var onItemClick: OnItemClick?=null;

    /**
     * Starts empty, so getItemCount returns 0 until setVehicleOptions supplies a list.
     */
    private var vehicleOptions: List<LMVehicleOptions> = ArrayList<LMVehicleOptions>()

    fun setOnItemClick(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    fun setSelectedOptions(optionsMap: HashMap<Int, LMOption>?) {
        selectedOptions = optionsMap
    }

    fun setVehicleOptions(vehicleOptions: List<LMVehicleOptions>) {
        this.vehicleOptions = vehicleOptions
        // Rebinds every row, and binding is the only place selectedOptions is read.
        notifyDataSetChanged()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view= LayoutInflater.from(parent.context).inflate(R.layout.adapter_options, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vehicle:LMVehicleOptions=vehicleOptions[position]
        LMUtils.setValueToView(holder.itemView.findViewById(R.id.additional_details), vehicle.name)
        holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.increment).setTag(vehicle)
        holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.decrement).setTag(vehicle)
        holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setTag(vehicle)

        holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.increment).setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                var updatedNumber=""
                // Reads the current count from the row's text rather than the model; for example
                // "2" becomes 3 in both the view and optionValue, and the text must parse as an
                // integer.
                if(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count).text.toString().trim { it <= ' ' }.length>0){
                    updatedNumber=holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count).text.toString().trim { it <= ' ' }
                    val count=updatedNumber.toInt()+1
                    LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),""+count)
                   updatedNumber=""+count
                }else{
                    updatedNumber="0"
                    LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),"0")
                }
                // The tag is the bound list item itself, so this changes the item in place and
                // later binds without a selectedOptions entry show the new value through
                // optionValue.
                val option= view.getTag() as LMVehicleOptions
                option.optionValue=updatedNumber.toInt()
                onItemClick!!.onAddition(option)
            }

        })

        // Detached before setChecked below so that restoring a recycled row does not fire the
        // previous row's listener and report an addition or subtraction nobody made.
        holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setOnCheckedChangeListener(null)
        // Rows are restored only when selectedOptions has an entry for vehicle.id. Otherwise the
        // count and switch show the row's own optionValue.
        if(selectedOptions!=null&&selectedOptions!!.get(vehicle.id)!=null){
            val selectedOption= selectedOptions!!.get(vehicle.id)
            if(selectedOption!!.value>0){

                if(1==vehicle.type){
                    LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),""+selectedOption!!.value)
                    // Runs on every bind of a restored row with a positive value, so the listener
                    // can receive it more than once for the same option as rows are rebound.
                    onItemClick!!.onbabySeatAdded()
                }else{
                    // A restored type 1 row only has its count set, and other rows only have their
                    // switch set; the zero branch below resets both.
                    holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setChecked(true)
                    onItemClick!!.onWheelChairAdded()
                }

            }
            else{
                holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setChecked(false)
                LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),"0")
            }
        }else{
            holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setChecked(vehicle.optionValue>0)
            LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),""+vehicle.optionValue)
        }


        holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.decrement).setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                var updatedNumber=""
                if(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count).text.toString().trim { it <= ' ' }.length>0){

                    val count=holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count).text.toString().trim { it <= ' ' }.toInt()
                    // The count never goes below zero: "1" becomes 0, "0" stays 0, and
                    // onSubtraction is called in both cases.
                    if(count>0){
                        updatedNumber=""+(count-1)
                        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count),""+(count-1))
                    }else{
                        updatedNumber=count.toString()
                        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.count),"0")
                    }
                }else{
                    updatedNumber="0"
                    LMUtils.setValueToView(holder.itemView.findViewById(R.id.count),"0")
                }
                val option= view.getTag() as LMVehicleOptions
                option.optionValue=updatedNumber.toInt()
                onItemClick!!.onSubtraction(option)
            }
        })

        // Type 1 options use the +/- counter, all others use the switch
        if(1==vehicle.type){
            holder.itemView.findViewById<LinearLayout>(R.id.button_container).visibility=View.VISIBLE
            holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).visibility=View.GONE
        }else{
            // INVISIBLE keeps the counter's space in the layout, while GONE on the switch above
            // frees its space.
            holder.itemView.findViewById<LinearLayout>(R.id.button_container).visibility=View.INVISIBLE
            holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).visibility=View.VISIBLE
        }


        holder.itemView.findViewById<Switch>(R.id.enableDisableSwitch).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val option= buttonView.getTag() as LMVehicleOptions
                if(isChecked){
                    // A switch option counts as quantity 1 when on and 0 when off.
                    option.optionValue=1
                    onItemClick!!.onAddition(option)
                }else{
                    option.optionValue=0
                    onItemClick!!.onSubtraction(option)
                }
            }
        })

        // The divider is hidden on every row.
        holder.itemView.findViewById<View>(R.id.divider).visibility=View.GONE

    }

    override fun getItemCount(): Int {
        return vehicleOptions.size
    }

    /**
     * onAddition and onSubtraction receive the option with optionValue already updated; the other
     * two carry no data and are only called while binding restored rows.
     */
    public interface OnItemClick{
        public fun onAddition(vehicleOption:LMVehicleOptions)
        public fun onSubtraction(vehicleOption:LMVehicleOptions)
        public fun onbabySeatAdded()
        public fun onWheelChairAdded()
    }

}
