/*
 * Feeds a ViewPager from a fixed list of LMRecord, inflating one page per record and loading its
 * image with Glide.
 */
package com.torratec.lymouser.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.torratec.lymouser.models.LMRecord
import com.torratec.lymouser.R

/**
 * One page per toll receipt image (LMRecord.image, a URL loaded with Glide).
 */
class LMTollReceiptPager(private val images: ArrayList<LMRecord>, private val context: Context) : PagerAdapter() {

    override fun getCount(): Int = images.size

    /**
     * instantiateItem returns the page view itself as the key object, so an identity comparison is
     * all that is needed here.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(R.layout.item_views_receipt_image, container, false)
        val image = page.findViewById<ImageView>(R.id.receipt_page_image)
        Glide.with(context).load(images[position].image).into(image)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes exactly the page view that instantiateItem added, so pages outside the range the
        // pager keeps are discarded.
        container.removeView(`object` as View)
    }
}
