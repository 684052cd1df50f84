/*
 * Shows a swipeable tutorial of six picture pages in the rider's language, with previous and next
 * buttons and a step counter. The language code picks one name array. Each name is joined to the
 * stored onboard base URL, and the resulting list feeds the pager adapter. Button clicks move the
 * pager one page at a time. Every page change then updates button visibility and the step label.
 * initView must build the adapter before listeners are bound, because the click and page callbacks
 * dereference it with !!.
 */
package com.torratec.lymouser.activity.lymoinfo

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.ViewPager

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.LMOnBoardPagerAdapter
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMHowLymoWorksActivity : LMBaseActivity(),View.OnClickListener,
    ViewPager.OnPageChangeListener {

    /**
     * The three arrays have the same length and order, so page index i shows the same step in each
     * language.
     */
    private val englishTutorials: Array<String> = arrayOf(
        "rider_en_tutorials1",
        "rider_en_tutorials2",
        "rider_en_tutorials3",
        "rider_en_tutorials4",
        "rider_en_tutorials5",
        "rider_en_tutorials6"
    )

    private val frenchTutorials: Array<String> = arrayOf(
        "rider_fr_tutorials1",
        "rider_fr_tutorials2",
        "rider_fr_tutorials3",
        "rider_fr_tutorials4",
        "rider_fr_tutorials5",
        "rider_fr_tutorials6"
    )

    private val germanTutorials: Array<String> = arrayOf(
        "rider_de_tutorials1",
        "rider_de_tutorials2",
        "rider_de_tutorials3",
        "rider_de_tutorials4",
        "rider_de_tutorials5",
        "rider_de_tutorials6"
    )

    /**
     * Mirrors whichever array was handed to the adapter, so onPageSelected can find the last page
     * from its size.
     */
    private var currentTutorials = englishTutorials

    /**
     * Stays null until setupPager runs; the !! uses later on depend on initView having already
     * run.
     */
    var adapter: LMOnBoardPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        initView()
    }

    fun initView() {
        // The safe call skips tagging when the application instance is null.
        LMApplication.instance?.tagScreenName("How Ridehail Works")
        val headerTitleView = findViewById<LMGothamRoundedMediumTextView>(R.id.header_text) //header
        headerTitleView.text = activityContext.resources.getString(R.string.how_lymo_work_header)
        setupPager()
        bindListeners()
    }

    private fun setupPager() {
        // The match ignores case, so "FR" also selects French; any other code, such as "es", falls
        // through to English.
        adapter = if (LMUserAuthPreference.getLanguageCode(activityContext)
                .equals("fr", ignoreCase = true)
        ) {
            currentTutorials = frenchTutorials
            LMOnBoardPagerAdapter(supportFragmentManager, urls(frenchTutorials))
        } else if (LMUserAuthPreference.getLanguageCode(activityContext)
                .equals("de", ignoreCase = true)
        ) {
            currentTutorials = germanTutorials
            LMOnBoardPagerAdapter(supportFragmentManager, urls(germanTutorials))
        } else {
            currentTutorials = englishTutorials
            LMOnBoardPagerAdapter(supportFragmentManager, urls(englishTutorials))
        }
        val viewPagerOnboard = findViewById<ViewPager>(R.id.pager)
        viewPagerOnboard.adapter = adapter

        val prevButton = findViewById<LinearLayout>(R.id.prev)
        // Hidden at the start because the pager opens on page 0.
        prevButton.visibility = View.INVISIBLE


        val steps = findViewById<LMGothamRoundedMediumTextView>(R.id.steps)
        // With six pages this fills the label's two format arguments with 1 and 6.
        steps.text = String.format(getString(R.string.onboarding_steps), 1, adapter!!.count)

    }

    /** Each page's picture address: the onboard base URL the splash stored, then the page's name. */
    private fun urls(names: Array<String>) =
        names.map { LMPreference.getOnBoardUrl(activityContext) + "/" + it }.toTypedArray()

    /**
     * Runs after setupPager, so the page listener is attached to a pager that already has its
     * adapter.
     */
    private fun bindListeners() {
        val prevButton = findViewById<LinearLayout>(R.id.prev)
        prevButton.setOnClickListener(this)

        val nextButton = findViewById<LinearLayout>(R.id.next)
        nextButton.setOnClickListener(this)

        val backButton = findViewById<ImageView>(R.id.header_back) //Header Back
        backButton.setOnClickListener(this)

        val viewPagerOnboard = findViewById<ViewPager>(R.id.pager)
        viewPagerOnboard.addOnPageChangeListener(this)
    }

    override fun onClick(v: View?) {
        // The clicked view is matched by identity against fresh findViewById lookups of the same
        // ids.
        when (v) {
            findViewById<LinearLayout>(R.id.prev) -> {
                // Both guards keep the index within 0..count-1; for example, on index 5 of six
                // pages, next does nothing.
                if (findViewById<ViewPager>(R.id.pager).currentItem > 0)
                    findViewById<ViewPager>(R.id.pager).currentItem =
                        findViewById<ViewPager>(R.id.pager).currentItem - 1
            }
            findViewById<LinearLayout>(R.id.next) -> {
                if (findViewById<ViewPager>(R.id.pager).currentItem < adapter!!.count - 1)
                    findViewById<ViewPager>(R.id.pager).currentItem =
                        findViewById<ViewPager>(R.id.pager).currentItem + 1
            }
            findViewById<ImageView>(R.id.header_back) -> {
                finish()
            }
        }
    }

    /**
     * Left empty, since only onPageSelected matters here.
     */
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /**
     * Index 0 hides prev, the last index hides next, and any other index shows both; for example,
     * index 5 hides next and sets the label to 6 of 6.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0) {
            findViewById<LinearLayout>(R.id.prev).visibility =
                View.INVISIBLE
        } else if (position == currentTutorials.size - 1) {
            findViewById<LinearLayout>(R.id.next).visibility =
                View.INVISIBLE
        } else {
            findViewById<LinearLayout>(R.id.prev).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.next).visibility =
                View.VISIBLE
        }
        findViewById<LMGothamRoundedMediumTextView>(R.id.steps).text = String.format(
            resources.getString(R.string.onboarding_steps),
            position + 1,
            adapter!!.count
        )
    }
}
