/*
 * Shows each LMGroup's name as one row of an adapter-backed list, such as a ListView or Spinner,
 * and reuses recycled row views. A ViewHolder stored in the row's tag means the name view is
 * looked up only once per inflated row. getView takes the group at the position and writes its
 * name through LMUtils.setValueToView.
 */
package com.torratec.lymouser.adapter.account

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

class LMAccountDefaultCardAdapter(
    private val context: Context,
    var groupList: ArrayList<LMGroup>
) : BaseAdapter() {

    /**
     * Caches the row's name view and lives in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        var defaultAccountName: TextView? = null
    }

    override fun getCount(): Int {
        return groupList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertViewToM = convertView
        val group = groupList[position]
        val viewHolder: ViewHolder

        if (convertViewToM == null) {
            // context must be an Activity here, because any other Context makes this cast throw.
            val inflater: LayoutInflater = (context as Activity).layoutInflater
            convertViewToM =
                inflater.inflate(R.layout.list_item_account_default_card_item, parent, false)

            viewHolder = ViewHolder()
            viewHolder.defaultAccountName = convertViewToM
                .findViewById<LMGothamRoundedBookTextView>(R.id.defaultAccountName) as TextView

            convertViewToM.tag = viewHolder
        } else {
            viewHolder = convertViewToM.tag as ViewHolder
        }

        val defaultAccountName: TextView? = viewHolder.defaultAccountName
        LMUtils.setValueToView(
            defaultAccountName,
            group.name
        )
        return convertViewToM!!
    }

    override fun getItem(position: Int): LMGroup {
        return groupList[position]
    }

    /**
     * Ids are just row positions, so a row's id changes whenever groupList is edited.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
