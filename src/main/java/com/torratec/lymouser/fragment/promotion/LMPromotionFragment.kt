/*
 * Shows the user's referral details on the promotion screen and lets them share an invite. On view
 * creation it prepares the list and invite button, then posts an LMBaseRequest carrying the stored
 * session id. requestDidStart and requestDidFinish bracket the call. A body with status 10000
 * binds the incentives and referral data, 30000 shows a toast and logs out through the container
 * activity, and any other status or a network failure shows a toast. The invite button depends on
 * referralShareMessage, which only a successful bind sets.
 */
package com.torratec.lymouser.fragment.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.promotion.LMReferralRewardAdapter
import com.torratec.lymouser.api.LMReferralResponse
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMPromotionFragment: LMBaseFragment(), LMReferralRewardAdapter.OnClickListener {

    /**
     * Stays null until bindReferralData runs, and while it is null a tap on the invite button does
     * nothing.
     */
    private var referralShareMessage : String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promotion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews must run before loadReferralDetails so the list and click listener exist
        // before the asynchronous response touches the view.
        setupViews()
        loadReferralDetails()
    }

    private fun setupViews() {
        LMApplication.getInstance()?.tagScreenName("Rebates")
        val layoutManager = LinearLayoutManager(activityContext)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.referralPromotionList).layoutManager = layoutManager
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.inviteFriends).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                referralShareMessage?.let {
                    // The code is read back from the view that bindReferralData filled, so it
                    // matches the loaded data rather than a separate field.
                    val referralCode = LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.referralCode))
                    // "XXX" in the share message stands for the user's referral code
                    val message = it.replace("XXX", referralCode ?: "")
                    LMUtils.shareIntent(activityContext, message)
                }
            }
        })
    }

    private fun loadReferralDetails() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        // Every path through both callbacks calls requestDidFinish first, so each start is matched
        // by one finish.
        requestDidStart()
        LMRetrofitClient.create(activityContext).getReferralDetails(request).enqueue(object : Callback<LMReferralResponse> {

            override fun onFailure(call: Call<LMReferralResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, Toast.LENGTH_LONG)
            }

            override fun onResponse(call: Call<LMReferralResponse>,  response: Response<LMReferralResponse>) {
                requestDidFinish()
                response.body()?.let {
                    when(it.statusCode) {
                        10000 -> {
                            // The response can arrive after the view is destroyed, and requireView
                            // would then throw; this return leaves onResponse without touching the
                            // UI.
                            if (view == null) return
                            it.data?.let {
                                showIncentives(it.incentives)
                                bindReferralData(it)
                            } ?: let {
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noReferrals).visibility = View.VISIBLE
                            }
                        }

                        30000 -> {
                            showToast(it.message, Toast.LENGTH_LONG)
                            (activityContext as LMContainerActivity).logout()
                        }

                        else -> showToast(it.message, 20000)
                    }
                }
            }

        })
    }

    private fun bindReferralData(data: LMReferralResponse.Data) {

        // A null flag is handled like false, for example null or false both hide the code
        // container and its label, and only true shows them.
        if(data.isUserReferralEnabled != null){
            if(data.isUserReferralEnabled){
                requireView().findViewById<LinearLayout>(R.id.referalCodeContainer).visibility = View.VISIBLE
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code)!!.visibility = View.VISIBLE
            }else{
                requireView().findViewById<LinearLayout>(R.id.referalCodeContainer).visibility = View.GONE
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code)!!.visibility = View.GONE
            }
        }else{
            requireView().findViewById<LinearLayout>(R.id.referalCodeContainer)!!.visibility = View.GONE
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.your_referral_code)!!.visibility = View.GONE
        }
        referralShareMessage = data.referralShareMessage
        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.referralCode), data.referralCode)
        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.inviteFriendsMessage), data.incentiveMessage)
        // Made visible only here, so the top section appears only after a data object has been
        // bound.
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
    }

    private fun showIncentives(incentives: List<LMReferralResponse.Incentive>?) {
        // The list counts as filled only when it is non-null and has at least one element, so null
        // and empty both show the no-referrals text.
        if (incentives.isNullOrEmpty().not()) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noReferrals).visibility = View.GONE


            val referralCount = incentives?.count { it.type.equals("referral", true) } ?: 0
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.referralPromotionList)
            recyclerView.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_medium)))
        }
        else {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noReferrals).visibility = View.VISIBLE
        }
    }

    override fun onInviteFriends(message: String) {
        LMUtils.shareIntent(activityContext, referralShareMessage.toString())
    }

}
