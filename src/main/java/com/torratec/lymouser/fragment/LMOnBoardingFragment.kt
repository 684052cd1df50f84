package com.torratec.lymouser.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.torratec.lymouser.R
import kotlinx.android.synthetic.main.fragment_onboarding.*

/**
 * One onboarding page. The image is either a drawable ("onBoardingImage", from
 * LMOnBoardingPagerAdapter) or a remote URL ("onBoardingImageUrl", from LMOnBoardPagerAdapter,
 * loaded with Glide); the URL wins when both are given.
 */
class LMOnBoardingFragment : LMBaseFragment() {

    private var onBoardingImageRes = 0
    private var onBoardingImageUrl: String? = null

    // Arguments are read here so the image id is ready before onViewCreated.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            it.getInt("position")
            // A missing "onBoardingImage" leaves 0, which shows no image.
            onBoardingImageRes = it.getInt("onBoardingImage", 0)
            onBoardingImageUrl = it.getString("onBoardingImageUrl")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    fun showOnBoardingImage() {
        val url = onBoardingImageUrl
        if (!url.isNullOrEmpty()) {
            Glide.with(this).load(url).into(onBoardingImageView)
        } else {
            onBoardingImageView.setImageResource(onBoardingImageRes)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showOnBoardingImage()
    }
}
