/*
 * Builds the same pages as the string-based onboarding adapter, but from integer values and on
 * FragmentPagerAdapter, with each page index mapped to one element of mResources.
 */
package com.torratec.lymouser.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMOnBoardingFragment

class LMOnBoardingPagerAdapter(fragmentManager: FragmentManager,private val mResources:IntArray )
    : FragmentPagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        return mResources.size
    }

    override fun getItem(position: Int): Fragment {
        // Sends one screen tag per created page, e.g. "Onboarding_0" for the first; the safe call
        // means nothing is tagged while the application instance is null.
        LMApplication.instance?.tagScreenName("Onboarding_$position")
        val fragment = LMOnBoardingFragment()
        var onboardBundle = Bundle()
        onboardBundle.putInt("position",position)
        fragment.arguments = onboardBundle
        // The copy keeps "position" and adds "onBoardingImage" with mResources at that index, so
        // the fragment's final arguments carry both keys.
        onboardBundle = Bundle(onboardBundle)
        onboardBundle.putInt("onBoardingImage",mResources[position])
        fragment.arguments = onboardBundle
        return fragment
    }
}
