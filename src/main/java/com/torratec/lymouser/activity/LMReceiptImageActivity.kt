/*
 * Shows a list of receipt records, passed in the launching intent, as a swipeable pager inside a
 * dialog-sized layout. onCreate reads the list, inflates the layout, then calls
 * setupReceiptDialog. That method sizes the layout from the screen, attaches the pager adapter and
 * ink indicator, and wires the close, previous and next controls. A page change listener keeps the
 * arrow buttons' visibility in step with the selected page.
 */
package com.torratec.lymouser.activity

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.torratec.lymouser.R
import com.torratec.lymouser.adapter.LMTollReceiptPager
import com.torratec.lymouser.models.LMRecord
import com.pixelcan.inkpageindicator.InkPageIndicator
import kotlinx.android.synthetic.main.dialog_receipt_image.*

class LMReceiptImageActivity  : LMBaseActivity() {

    // Set in onCreate before setupReceiptDialog runs, which reads it with !! for the adapter, the
    // initial arrow state and the last-page check.
    private var tollImagesList : ArrayList<LMRecord>? = null
    public var dialogLayout : RelativeLayout?= null


    // The previous arrow is made invisible on the first page and invisible views take no clicks,
    // so this only runs when an earlier page exists.
    class PrevPageClickListener(private val pager: ViewPager) : View.OnClickListener {
        override fun onClick(view: View?) {
            pager.currentItem = pager.currentItem - 1
        }
    }


    class NextPageClickListener(private val pager: ViewPager) : View.OnClickListener {
        override fun onClick(view: View?) {
            pager.currentItem = pager.currentItem + 1
        }
    }

    private fun setupReceiptDialog() {
        header_text.text = activityContext!!.resources.getString(R.string.trip_details)

        dialogLayout = findViewById(R.id.receiptDialogLayout)

        val wm = getActivityContext()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay

        // Size the dialog to almost the full screen width and a bit over half its height
        val size = Point()
        display.getSize(size)
        // Example: on a 1080x1920 screen this gives a width of 1060 and a height of 960 + 100 =
        // 1060.
        val width = size.x - 20
        val height = size.y / 2 + 100


        dialogLayout!!.layoutParams.height = height
        dialogLayout!!.layoutParams.width = width


        findViewById<View>(R.id.receiptDialogClose).setOnClickListener(object : View.OnClickListener  {
            override fun onClick(view: View?) {
                finish()
            }
        })

        val viewPager = findViewById<View>(R.id.receiptDialogPager) as ViewPager
        val adapter = LMTollReceiptPager(tollImagesList!!, activityContext!!)
        viewPager.adapter = adapter

        val inkPageIndicator = findViewById<View>(R.id.indicator) as InkPageIndicator
        inkPageIndicator.setViewPager(viewPager);


        // With a single record there is no next page, so the next arrow starts hidden and no page
        // change will ever show it.
        if (this.tollImagesList!!.size  == 1) {
            findViewById<View>(R.id.nextImage).visibility = View.INVISIBLE
        }

        // The pager opens on page 0, so there is never an earlier page at start.
        findViewById<View>(R.id.prevImage).visibility = View.INVISIBLE

        // Show the previous/next arrows only where there is a page to move to
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener  {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(pageNumber: Int) {
                // Example with three records: page 0 hides previous, page 2 hides next, and page 1
                // shows both.
                if (pageNumber == 0) {
                    findViewById<View>(R.id.prevImage).visibility = View.INVISIBLE
                    findViewById<View>(R.id.nextImage).visibility = View.VISIBLE
                }
                else if (pageNumber == tollImagesList!!.size - 1) {
                    findViewById<View>(R.id.nextImage).visibility = View.INVISIBLE
                    findViewById<View>(R.id.prevImage).visibility = View.VISIBLE
                }
                else {
                    findViewById<View>(R.id.prevImage).visibility = View.VISIBLE
                    findViewById<View>(R.id.nextImage).visibility = View.VISIBLE
                }
            }
        })

        findViewById<View>(R.id.prevImage).setOnClickListener(LMReceiptImageActivity.PrevPageClickListener(viewPager))
        findViewById<View>(R.id.nextImage).setOnClickListener(LMReceiptImageActivity.NextPageClickListener(viewPager))


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setupReceiptDialog, because the adapter and the arrow logic both read
        // this list.
        tollImagesList = getIntent().getSerializableExtra("RECEIPT_IMAGE") as ArrayList<LMRecord>

        setContentView(R.layout.dialog_receipt_image)

        setupReceiptDialog()

    }


}
