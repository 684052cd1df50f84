package com.torratec.lymouser.activity.registration

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.LMOnBoardingPagerAdapter
import com.torratec.lymouser.utils.LMUtils

import kotlinx.android.synthetic.main.activity_onboarding.*

class LMOnBoardingActivity : LMBaseActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {

    var adapter: LMOnBoardingPagerAdapter? = null
    // The number of images sets the page count, which is 6 here, used for step text and the
    // last-page check.
    private var pageImages = intArrayOf(R.drawable.on_board_1, R.drawable.on_board_2, R.drawable.on_board_3, R.drawable.on_board_4, R.drawable.on_board_5,R.drawable.on_board_6)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        initView()
    }

    /**
     * set up header, pager and click listeners.
     */
    fun initView() {
        LMUtils.setValueToView(header_text, activityContext.resources.getString(R.string.how_lymo_work_header))

        setupPager()
        setClickListeners()
    }

    private fun finishAndGoToEnterMobile() {
        // Finishing first removes onboarding from the back stack, so back from enter mobile does
        // not return here.
        finish()
        startActivity(Intent(activityContext, LMEnterMobileNumberActivity::class.java))
        LMUtils.setEnterAnimation(this)
    }

    /**
     * setup pager. Create the pager adapter, set it to the pager
     * and show the first step.
     */
    private fun setupPager() {
        adapter = LMOnBoardingPagerAdapter(supportFragmentManager, pageImages)
        pager.setAdapter(adapter)
        // Page 0 is shown first, so there is no previous page.
        prev.setVisibility(View.INVISIBLE)
        steps.text = String.format(getString(R.string.onboarding_steps), 1, adapter!!.count)
    }

    /**
     * set click listeners for onboarding pager here.
     */
    private fun setClickListeners() {

        prev.setOnClickListener(this)
        next.setOnClickListener(this)
        pager.addOnPageChangeListener(this)
        header_back.setOnClickListener(this)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * show or hide prev next button as per the selected page
     * and update the step text.
     */
    override fun onPageSelected(position: Int) {
        if (position == 0) {
            prev.setVisibility(View.INVISIBLE)
        } else {
            prev.setVisibility(View.VISIBLE)
            next.setVisibility(View.VISIBLE)
        }
        // Position is zero-based. With six pages, position 5 shows step 6 of 6.
        steps.text = String.format(resources.getString(R.string.onboarding_steps), position + 1, adapter!!.count)
    }

    /**
     * while pressing back button finish activity and
     * start enter mobile.
     */
    override fun onBackPressed() {
        // Back always leaves onboarding for enter mobile instead of returning to the previous
        // screen.
        finishAndGoToEnterMobile()
    }

    /**
     * click listeners for prev, next and header back. Moves between pages and
     * leaves for enter mobile after the last page or on back.
     */
    override fun onClick(v: View?) {
        when {
            v === prev -> {
                // The guard keeps the index from going below 0.
                if (pager.getCurrentItem() > 0)
                    pager.setCurrentItem(pager.getCurrentItem() - 1)
            }
            v === next -> {
                val current = pager.getCurrentItem()
                // On the last page, next leaves onboarding instead of moving past the end.
                if (current < adapter!!.count - 1)
                    pager.setCurrentItem(pager.getCurrentItem() + 1)
                else
                    finishAndGoToEnterMobile()
            }
            v === header_back -> finishAndGoToEnterMobile()
        }
    }
}
