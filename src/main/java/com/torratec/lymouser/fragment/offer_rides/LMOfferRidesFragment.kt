/*
 * Fetches the user's referral summary from the server with the stored session id and fills the
 * referral screen with it. onViewCreated tags the screen, starts the request and hooks the rebate
 * area to sharing. A successful response goes to bindData, which does several things. It shows or
 * hides the referral sections, writes the code and the two counts, and stores referralShareMessage
 * for both share paths. It also enables the tap into the friend list only when at least one friend
 * has ridden. That tap is handed to the host activity through goToFriendsDetails.
 */
package com.torratec.lymouser.fragment.offer_rides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.promotion.LMReferralRewardAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.offerrides.LMOfferRideResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMOfferRidesFragment : LMBaseFragment(), LMReferralRewardAdapter.OnClickListener {
    var referralShareMessage: String? = null
    private fun loadOfferRideDetails() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        // This is paired with requestDidFinish on both the failure path and the response path, so
        // the loading state ends whatever the outcome.
        requestDidStart()
        LMRetrofitClient.create(activityContext).getOfferRideDetails(request)
            .enqueue(object : Callback<LMOfferRideResponse> {
                override fun onFailure(call: Call<LMOfferRideResponse>, t: Throwable) {
                    requestDidFinish()
                    // Network and conversion failures end here and show the throwable's localized
                    // message.
                    showToast(t.localizedMessage, 1)
                }

                override fun onResponse(
                    call: Call<LMOfferRideResponse>,
                    response: Response<LMOfferRideResponse>
                ) {
                    requestDidFinish()
                    response.body()?.let {
                        // Status 10000 binds the data. Status 30000 shows the message and logs the
                        // user out through the host activity. Any other code only shows the
                        // message. A null body, which Retrofit gives for non-2xx answers, is
                        // ignored without feedback.
                        when (it.statusCode) {
                            10000 -> {
                                // The view check is needed because the callback can arrive after
                                // the view is destroyed, and requireView inside bindData would
                                // then throw. A missing data object also skips binding.
                                it.data?.let { it1 -> if (view != null) bindData(it1) }
                            }
                            30000 -> {
                                showToast(it.message, 1)
                                (activityContext as LMContainerActivity).logout()
                            }
                            else -> {
                                showToast(it.message, 20000)
                            }
                        }
                    }
                }
            })
    }

    private fun setupScreen() {
        LMApplication.instance?.tagScreenName("Rebates")
        val layoutManager = LinearLayoutManager(activityContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
    }

    private fun setupRebateClick() {
        requireView().findViewById<LinearLayout>(R.id.rebateContainer).setOnClickListener {
            onInviteFriends(referralShareMessage ?: "")
        }
    }

    private fun bindData(data: LMOfferRideResponse.Data) {


        // isUserReferralEnabled is nullable, so null falls to else and is handled like false, with
        // all three referral views hidden.
        when (data.isUserReferralEnabled) {
            true -> {
                requireView().findViewById<LinearLayout>(R.id.referalCodeContainer).visibility =
                    View.VISIBLE
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.rebateContainer).visibility =
                    View.VISIBLE

            }
            false -> {    requireView().findViewById<LinearLayout>(R.id.referalCodeContainer).visibility =
                View.GONE
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.rebateContainer).visibility =
                    View.GONE
            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.referalCodeContainer).visibility =
                    View.GONE
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.rebateContainer).visibility =
                    View.GONE

            }
        }
        // Both share handlers read this field at tap time. A tap on the rebate area before a
        // successful response therefore shares empty text.
        referralShareMessage = data.referralShareMessage
        requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.referralCode)
           .let {
                LMUtils.setValueToView(
                  it, data.referralCode
                )
            }
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.registeredFriends)
            .let {
                LMUtils.setValueToView(
                  it, (data.registeredFriends ?: 0).toString()
                )
            }

        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.friendsRideCount)
            .let {
                LMUtils.setValueToView(
                  it, (data.friendsRideCount ?: 0).toString()
                )
            }
        // For example, friendsRideCount 3 shows the arrow and makes the first-ride row open the
        // friend list. A count of null or 0 hides the arrow with INVISIBLE, which keeps its space,
        // and attaches no listener.
        if ((data.friendsRideCount?:0) > 0) {
            requireView().findViewById<ImageView>(R.id.nextArrow).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.firstRideContainer)
                ?.setOnClickListener {
                    goToFriendsDetails(data.friendsDetail)
                }

        }
        else{
            requireView().findViewById<ImageView>(R.id.nextArrow).visibility =
                View.INVISIBLE
        }
        // The top layout is made visible only here, so it appears only after a successful response
        // has been bound.
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offer_rides, container, false)
    }

    /**
     * Shares the stored referralShareMessage, falling back to empty text, rather than the message
     * argument.
     */
    override fun onInviteFriends(message: String) {
        LMUtils.shareIntent(activityContext,
            referralShareMessage ?: ""
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupScreen()
        loadOfferRideDetails()
        setupRebateClick()
    }

    /**
     * The cast is not checked, so calling this from any other host activity throws
     * ClassCastException.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(
            R.string.refer_friend))

    }

    /**
     * Navigation is delegated to the host activity; under any other activity the tap does nothing.
     */
    private fun goToFriendsDetails(friendsDetail: List<LMOfferRideResponse.FriendsDetail>?) {
        if (activityContext is LMContainerActivity) {
            (activityContext as LMContainerActivity).goToOfferRidersDetails(friendsDetail)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
