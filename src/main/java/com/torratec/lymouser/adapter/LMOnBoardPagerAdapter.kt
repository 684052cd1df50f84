/*
 * Supplies the onboarding pager with one new LMOnBoardingFragment per string in mResourcesString,
 * so the page count always equals that array's length.
 */
package com.torratec.lymouser.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.torratec.lymouser.fragment.LMOnBoardingFragment

class LMOnBoardPagerAdapter(fragmentManager: FragmentManager,private val mResourcesString:Array<String> )
    : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        return mResourcesString.size
    }

    /**
     * Each call builds a new fragment whose arguments hold the page index under "position" and
     * that index's string under "onBoardingImageUrl"; e.g. position 2 gives position=2 plus the
     * third string. A position outside 0 until size makes the array read throw.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = LMOnBoardingFragment()
        var onboardBundle = Bundle()
        onboardBundle.putInt("position",position)
        fragment.arguments = onboardBundle
        onboardBundle = fragment.arguments ?: Bundle()
        onboardBundle.putString("onBoardingImageUrl", mResourcesString[position])
        fragment.arguments = onboardBundle
        return fragment
    }
}
