/*
 * Binds a list of LMRecord tiles into a RecyclerView grid and forwards taps to a single
 * FileUploadListener. The screen supplies the list through recordList or setRecordList, which
 * replace it whole and redraw every tile. onBindViewHolder uses isAddTile to choose the add-tile
 * or image-tile look for each record. Click handlers look the row up again at tap time, so they
 * report the record that sits at that position when it is tapped.
 */
package com.torratec.lymouser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMRecord

/**
 * Grid of uploaded screenshots for an issue report. A record with neither id nor image (the
 * empty LMRecord() the screens keep last) is drawn as the "add" tile; tapping it asks for an
 * upload. Other tiles show the uploaded image with a remove button.
 */
class LMFileUploadAdapter(private val context: Context) : RecyclerView.Adapter<LMFileUploadAdapter.FileViewHolder>() {

    /**
     * Callbacks for the three tap targets: the add tile only triggers onClickUpload, and image
     * tiles trigger onClickView or onClickClose.
     */
    interface FileUploadListener {
        fun onClickUpload(position: Int)
        fun onClickClose(record: LMRecord, position: Int)
        fun onClickView(record: LMRecord, position: Int)
    }

    private var listener: FileUploadListener? = null

    /**
     * The tiles, in order. Assigning (or [setRecordList]) redraws the grid.
     */
    @set:JvmName("assignRecordList")
    var recordList: ArrayList<LMRecord> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The property setter is renamed on the JVM so this explicit method can exist, since both
     * would otherwise compile to setRecordList with the same signature.
     */
    fun setRecordList(list: ArrayList<LMRecord>) {
        recordList = list
    }

    fun setFileUploadListener(listener: FileUploadListener?) {
        this.listener = listener
    }

    /**
     * For example, a record with a null id and image "" is the add tile, while one with a null id
     * but a non-empty image is drawn as an uploaded image.
     */
    private fun isAddTile(record: LMRecord): Boolean = record.id == null && record.image.isNullOrEmpty()

    override fun getItemCount(): Int = recordList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_views_file_upload, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val record = recordList[position]
        if (isAddTile(record)) {
            holder.addTile.visibility = View.VISIBLE
            holder.close.visibility = View.GONE
            // Cancelling any Glide request on this recycled holder keeps an earlier image from
            // finishing its load into the add tile.
            Glide.with(context).clear(holder.image)
            holder.image.setImageDrawable(null)
            holder.itemView.setOnClickListener {
                // The position is read when tapped rather than captured at bind, because rows can
                // move after binding; NO_POSITION means the row is gone or not yet laid out.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) listener?.onClickUpload(pos)
            }
            holder.close.setOnClickListener(null)
        } else {
            holder.addTile.visibility = View.GONE
            holder.close.visibility = View.VISIBLE
            Glide.with(context).load(record.image).into(holder.image)
            holder.itemView.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) listener?.onClickView(recordList[pos], pos)
            }
            holder.close.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) listener?.onClickClose(recordList[pos], pos)
            }
        }
    }

    class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.file_upload_image)
        val close: ImageView = view.findViewById(R.id.file_upload_close)
        val addTile: View = view.findViewById(R.id.file_upload_add)
    }
}
