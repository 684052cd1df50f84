/*
 * Shows place-search predictions in a RecyclerView, one row per prediction with its main text and
 * full description. setArrData replaces the list after dropping predictions without a place ID,
 * and each bind wires taps back to two listener interfaces: one for the whole row and one for the
 * add-favourite control. Whether that control is shown depends only on the type passed to the
 * constructor.
 */
package com.torratec.lymouser.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.utils.LMUtils

import kotlinx.android.synthetic.main.adapter_place_search.view.*

class LMPlaceSearchAdapter(private val type:String?):RecyclerView.Adapter<LMPlaceSearchAdapter.ViewHolder>(){
    var onItemClickListener: OnItemClickListener? = null
    var onFavoriteClickListener: OnFavoriteClickListener? = null
    // Backing list read by getItemCount and onBindViewHolder; setArrData replaces its contents in
    // place rather than swapping the list object.
    var arrData = ArrayList<Prediction>()

    interface OnItemClickListener{
        fun onItemClick(prediction: Prediction)
    }

    interface OnFavoriteClickListener{
        fun onFavoriteClick(prediction: Prediction)
    }

    override fun getItemCount(): Int {
        return arrData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prediction = arrData[position]
        // structuredFormatting must be non-null for every stored prediction, since the !! throws
        // while binding otherwise.
        LMUtils.setValueToView(holder.itemView.place_name, prediction.structuredFormatting!!.mainText)
        LMUtils.setValueToView(holder.itemView.place_address, prediction.description)
        // The position is kept in the tag so the click handlers can look up the prediction
        holder.itemView.tag = position
        holder.itemView.add_favorite.tag = position
        // Both listeners must be set before the user taps, because each handler dereferences its
        // listener with !!.
        holder.itemView.setOnClickListener {
            onItemClickListener!!.onItemClick(arrData[it.tag as Int])
        }
        holder.itemView.add_favorite.setOnClickListener {
            onFavoriteClickListener!!.onFavoriteClick(arrData[it.tag as Int])
        }

        // Any non-null type hides the favourite control; only a null type shows it.
        if(type != null)
            holder.itemView.add_favorite.visibility = View.GONE
        else
            holder.itemView.add_favorite.visibility = View.VISIBLE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_place_search,parent,false)
        return ViewHolder(view)
    }

    // Clears first, so an empty input leaves no rows; e.g. five predictions of which two have a
    // null or empty placeId leave three rows. notifyDataSetChanged then rebinds every row.
    fun setArrData(arrData: List<Prediction>) {
        this.arrData.clear()
        // Filter out predictions with null or empty place IDs
        val validPredictions = filterValidPredictions(arrData)
        this.arrData.addAll(validPredictions)
        notifyDataSetChanged()
    }

    /**
     * Filter out predictions with null or empty place IDs
     */
    private fun filterValidPredictions(predictions: List<Prediction>): List<Prediction> {
        return predictions.filter { prediction ->
            !prediction.placeId.isNullOrEmpty()
        }
    }
}
