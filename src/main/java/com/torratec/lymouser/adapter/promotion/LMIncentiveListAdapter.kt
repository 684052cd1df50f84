/*
 * Shows promotions as a single-choice list of radio buttons, one row per promotion title. The
 * adapter remembers the chosen row as a position and as the button currently checked, and both
 * survive across getView calls. When nothing has been chosen yet, binding the last row selects it.
 * A click unchecks the previously checked button, checks the tapped one and records its position.
 */
package com.torratec.lymouser.adapter.promotion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMPromotion
import com.torratec.lymouser.utils.LMUtils

import java.util.ArrayList

class LMIncentiveListAdapter(
    val context: Context,
    private val promotionList: ArrayList<LMPromotion>
) : BaseAdapter() {

    /**
     * Kept so that a click can uncheck the previous choice directly without rebinding the list.
     */
    private var selectedButton: RadioButton? = null
    /**
     * -1 means nothing is chosen yet; getView replaces it with count - 1 when it binds the last
     * row.
     */
    private var selectedPosition: Int = -1

    override fun getCount(): Int {
        return promotionList.size
    }

    override fun getItem(position: Int): LMPromotion? {
        return promotionList[position]
    }

    override fun getItemId(poition: Int): Long {
        return poition.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val listItem = getItem(position)
        val holder: ListRowHolder?

        var rowView: View? = convertView
        if (rowView == null) {
            rowView =
                LayoutInflater.from(context).inflate(R.layout.list_item_incentives, parent, false)
            holder = ListRowHolder(rowView)
            rowView?.tag = holder;
        } else {
            holder = rowView?.tag as ListRowHolder;
        }

        // Preselect the last item while nothing is selected yet
        if (position == count - 1 && selectedPosition == -1) {
            selectedPosition = position
        }
        // Checked state is set on every bind because recycled rows keep whatever state they had.
        // Example: with 3 items and no choice, binding position 2 sets selectedPosition to 2, so
        // only that row is checked.
        holder?.button?.isChecked = position == selectedPosition
        if (position == selectedPosition) {
            selectedButton = holder?.button;
        }

        LMUtils.setValueToView(holder?.button, listItem?.title)

        holder?.button?.setOnClickListener {
            selectedButton?.isChecked = false;
            holder?.button?.isChecked = true;
            selectedButton = holder?.button;
            selectedPosition = position
        }

        return rowView!!
    }

    /**
     * Caches the radio button lookup and is stored in the row's tag for reuse.
     */
    private class ListRowHolder(row: View?) {
        val button = row?.findViewById<RadioButton>(R.id.promotionRadio);
    }
}
