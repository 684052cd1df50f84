/*
 * Feeds LMGroup accounts into a spinner through ArrayAdapter, building both the selected view and
 * the dropdown rows from the spinner_item layout. Each row shows only the account name, and its
 * flag image is hidden. Count and items are read straight from accountList, which is the same list
 * handed to ArrayAdapter. Each row's click passes that row's LMGroup to the SelectAccount
 * callback.
 */
package com.torratec.lymouser.adapter.trips

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.utils.LMUtils

class LMTripAccountsAdapter(context: Context, @LayoutRes resource: Int,
                            private val accountList: ArrayList<LMGroup>,
                              private val selectAccount: SelectAccount)
  : ArrayAdapter<LMGroup>(context, resource, accountList){

  /**
   * Implemented by the owner to receive the LMGroup of whichever row was clicked, whether the
   * selected view or a dropdown row.
   */
  interface SelectAccount{
    fun clickTitle(account : LMGroup)
  }

  override fun getCount(): Int {
    return accountList.size
  }

  override fun getItem(position: Int): LMGroup {
    return accountList[position]
  }

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val holder: ViewHolder
    val view: View
    val account = getItem(position)

    if (convertView == null) {
      holder = ViewHolder()
      // Inflation goes through context cast to Activity, so the adapter must be built with an
      // Activity context or this cast throws.
      view = (context as Activity).layoutInflater.inflate(R.layout.spinner_item, parent, false)
      holder.title = view.findViewById<View>(R.id.title) as TextView
      view.findViewById<View>(R.id.lang_flag_image).visibility = View.GONE
      view.tag=holder
    } else{
      holder = convertView.tag as ViewHolder
      view = convertView
    }

    LMUtils.setValueToView(holder.title, account.name)

    // The listener is set on every call, not only on inflation, so a recycled view reports the
    // account now at this position.
    view.setOnClickListener {
      selectAccount.clickTitle(account)
    }

    return view
  }

  /**
   * Builds the same row as getView. A recycled view relies on its tag still holding the ViewHolder
   * set when it was inflated.
   */
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

    val account = getItem(position)


    if (convertView == null) {
      val holder = ViewHolder()
      val view = (context as Activity).layoutInflater.inflate(R.layout.spinner_item, parent, false)
      holder.title = view.findViewById<View>(R.id.title) as TextView

      LMUtils.setValueToView(holder.title, account.name)

      view.findViewById<View>(R.id.lang_flag_image).visibility = View.GONE
      view.setOnClickListener {
        selectAccount.clickTitle(account)
      }
      view.tag = holder
      return view
    }
    else{
      val holder = convertView.tag as ViewHolder
      LMUtils.setValueToView(holder.title, account.name)
      convertView.setOnClickListener {
        selectAccount.clickTitle(account)
      }
      return convertView
    }
  }

  inner class ViewHolder{
    var title: TextView?=null
  }
}
