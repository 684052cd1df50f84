/*
 * Shows saved or recent addresses in a RecyclerView, binding each row to one LMSavedAddressModel
 * from a list that the caller owns and the adapter changes in place. Row taps and taps on the like
 * icon go to an ItemClickListener that must be set before the list is shown. removeItem removes
 * entries and refreshes the positions of the rows after them.
 */
package com.torratec.lymouser.adapter.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMSavedAddressModel
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMRecentLocationsAdapter(private val savedAddressList: ArrayList<LMSavedAddressModel>, context: Context) :
    RecyclerView.Adapter<LMRecentLocationsAdapter.FavoritesSavedLocationsViewHolder>() {

    private var itemClickListener: ItemClickListener? = null

    override fun getItemCount() = savedAddressList.size

    /**
     * Returns the same list the adapter works on, so removals made through removeItem are visible
     * to the caller.
     */
    fun getSavedAddress(): List<LMSavedAddressModel> {
        return savedAddressList
    }

    /**
     * After the removal, the rows from position to the end are marked changed so they rebind with
     * their new positions. For example, removing index 1 from four items marks three rows from
     * index 1 onward.
     */
    fun removeItem(position: Int) {
        savedAddressList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, savedAddressList.size)
    }

    interface ItemClickListener {
        fun clickFavoriteAddress(address: LMSavedAddressModel)
        fun likeRecent(address: LMSavedAddressModel)
    }

    fun setListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: FavoritesSavedLocationsViewHolder, position: Int) {

        val savedAddress = savedAddressList[position]
        holder.itemView.let {
            // The address line shows the model's name, while the title line always shows the fixed
            // text "Location".
            LMUtils.setValueToView(it.findViewById<LMGothamRoundedBookTextView>(R.id.recentLocationAddress), savedAddress.name)
            LMUtils.setValueToView(it.findViewById<LMGothamRoundedMediumTextView>(R.id.recentLocationName), "Location")
            it.findViewById<ImageView>(R.id.likeRecentLocation).also {
                // The model is stored on the like icon so its click handler can get the address
                // back from the view that was tapped.
                it.tag = savedAddress
            }
            it.findViewById<ImageView>(R.id.likeRecentLocation).setOnClickListener {
                itemClickListener!!.likeRecent(it.tag as LMSavedAddressModel)
            }
        }

        // The row-click lambda captures this bind's model, and each rebind replaces it.
        holder.itemView.setOnClickListener {
            itemClickListener!!.clickFavoriteAddress(savedAddress)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FavoritesSavedLocationsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_recent_locations, parent, false)
        return FavoritesSavedLocationsViewHolder(view)
    }

    class FavoritesSavedLocationsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)


}
