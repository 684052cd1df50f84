/*
 * Binds a mutable list of saved addresses to RecyclerView rows that show each name and address,
 * and reports edit, delete and row taps to an ItemClickListener. The adapter keeps the list it was
 * given, so removeItem and getSavedAddress act on the caller's list directly. setListener must be
 * called before any row is tapped, because every click handler dereferences the listener with !!.
 */
package com.torratec.lymouser.adapter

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

class LMFavoritesSavedLocationsAdapter(
    private val savedAddressList: MutableList<LMSavedAddressModel>,
    context: Context
) : RecyclerView.Adapter<LMFavoritesSavedLocationsAdapter.FavoritesSavedLocationsViewHolder>() {

    interface ItemClickListener {
        /**
         * Delete also receives the row position, the same index that removeItem expects.
         */
        fun deleteFavoriteAddress(address: LMSavedAddressModel, position: Int)
        fun editFavoriteAddress(address: LMSavedAddressModel)
        fun clickFavoriteAddress(address: LMSavedAddressModel)
    }

    private var itemClickListener: ItemClickListener? = null

    class FavoritesSavedLocationsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun getSavedAddress(): MutableList<LMSavedAddressModel> {
        return savedAddressList
    }

    override fun getItemCount(): Int = savedAddressList.size

    /**
     * Removes the entry, then rebinds the rows from that position onward so the position tags used
     * by the delete button follow the shorter list.
     */
    fun removeItem(position: Int){
        savedAddressList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, savedAddressList.size)
    }

    fun setListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: FavoritesSavedLocationsViewHolder, position: Int) {
        val savedAddress = savedAddressList.get(position)
        LMUtils.setValueToView(
            holder.itemView.findViewById(R.id.address_name) as LMGothamRoundedMediumTextView,
            savedAddress.name
        )
        LMUtils.setValueToView(
            holder.itemView.findViewById(R.id.address_location) as LMGothamRoundedBookTextView,
            savedAddress.address
        )
        (holder.itemView.findViewById(R.id.saved_address_edit) as ImageView).tag = savedAddress
        (holder.itemView.findViewById(R.id.like_unlike) as ImageView).tag = position
        holder.itemView.findViewById<ImageView>(R.id.saved_address_edit)
            .setOnClickListener { view ->
                itemClickListener!!.editFavoriteAddress(view.tag as LMSavedAddressModel)
            }
        holder.itemView.findViewById<ImageView>(R.id.like_unlike).setOnClickListener { view ->
            itemClickListener!!.deleteFavoriteAddress(
                savedAddressList.get(view.tag as Int),
                view.tag as Int
            )
        }
        // Row taps pass the address captured when the row was bound.
        holder.itemView.setOnClickListener {
            itemClickListener!!.clickFavoriteAddress(savedAddress)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritesSavedLocationsViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_favourite_saved_locations, parent, false)
        return FavoritesSavedLocationsViewHolder(inflate)
    }


}
