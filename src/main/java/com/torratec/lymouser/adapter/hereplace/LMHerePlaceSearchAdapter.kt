/*
 * Lists place search results with a title and an address line, and hands a tapped row or its
 * favourite icon to the matching listener. setArrData is the way in: it keeps only results of six
 * address-like types before showing them. The constructor's type decides only whether the
 * favourite icon shows, and any non-null value hides it. Both listeners need to be set before a
 * row or icon is tapped, as the handlers dereference them without a check.
 */
package com.torratec.lymouser.adapter.hereplace

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse.HerePlaceResult
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMHerePlaceSearchAdapter(private val type: String?) : RecyclerView.Adapter<LMHerePlaceSearchAdapter.ViewHolder>() {

    var onFavoriteClickListener: OnFavoriteClickListener? = null
    var arrData: ArrayList<HerePlaceResult> = ArrayList()
    var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(result: HerePlaceResult)
    }

    interface OnFavoriteClickListener {
        fun onFavoriteClick(result: HerePlaceResult)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return arrData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_place_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data: HerePlaceResult = arrData[position]
        LMUtils.setValueToView(holder.itemView.findViewById<LMGothamRoundedMediumTextView>(R.id.place_name), data.title)
        // The label is parsed as HTML, so markup in it is rendered; a missing address or label
        // gives an empty line.
        holder.itemView.findViewById<LMGothamRoundedBookTextView>(R.id.place_address).text = LMUtils.fromHtml(data.address?.label?:"")
        // The row and its icon carry their position as a tag, which the click handlers read back
        // to pick the result; each bind rewrites the tag, so it stays correct when views are
        // recycled.
        holder.itemView.tag = position
        holder.itemView.findViewById<ImageView>(R.id.add_favorite).tag = position
        holder.itemView.setOnClickListener { v: View ->
            onItemClickListener!!.onItemClick(
                arrData[v.tag as Int]
            )
        }
        holder.itemView.findViewById<ImageView>(R.id.add_favorite).setOnClickListener { v: View ->
            onFavoriteClickListener!!.onFavoriteClick(
                arrData[v.tag as Int]
            )
        }
        if (type != null) {
            holder.itemView.findViewById<ImageView>(R.id.add_favorite).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.add_favorite).visibility = View.VISIBLE
        }
    }

    // Keeps only the address-like result types.
    fun filterByResultType(unfilteredList: List<HerePlaceResult>): List<HerePlaceResult> {
        val filteredList: MutableList<HerePlaceResult> =
            ArrayList()
        for (item in unfilteredList) {
            // Types are compared ignoring case, so "HOUSENUMBER" is kept and "intersection" is
            // dropped; a result with a null type matches none of them and is dropped.
            if ("street".equals(
                    item.resultType, true
                ) || "place".equals(
                    item.resultType, true
                ) || "locality".equals(
                    item.resultType, true
                ) || "houseNumber".equals(
                    item.resultType, true
                ) || "administrativeArea".equals(
                    item.resultType, true
                ) || "address".equals(
                    item.resultType, true
                )
            ) {
                filteredList.add(item)
            }
        }
        return filteredList
    }

    fun setArrData(arrData: List<HerePlaceResult>) {
        // The list is cleared first so old results never mix with new ones, while the same list
        // object stays in place.
        this.arrData.clear()
        this.arrData.addAll(filterByResultType(arrData))
        notifyDataSetChanged()
    }
}
