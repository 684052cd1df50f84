/*
 * Loads the user's rebates and coupons and shows them in a list. After the layout is inflated it
 * sets a vertical layout manager, then posts an LMBaseRequest with the stored session id. On
 * status 10000 the incentive list is passed through filterIncentives into LMReferralRewardAdapter,
 * together with the number of referral entries. The adapter calls back onInviteFriends, which
 * opens a share intent. Null data or an empty list shows the no-rebates text, status 30000 shows a
 * toast and logs out, and any other status or a failure shows a toast.
 */
package com.torratec.lymouser.fragment.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.promotion.LMReferralRewardAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.LMRebateAndCouponsResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMRebatesAndCouponFragment: LMBaseFragment(), LMReferralRewardAdapter.OnClickListener {

    /**
     * Holds the last message the adapter passed to onInviteFriends.
     */
    private var referralShareMessage : String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rebates_and_coupons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        loadRebatesAndCoupons()
    }

    private fun setupRecyclerView() {
        LMApplication.getInstance()?.tagScreenName("Rebates")
        val layoutManager = LinearLayoutManager(activityContext)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rebateAndCouponList).layoutManager = layoutManager
    }

    private fun loadRebatesAndCoupons() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        LMRetrofitClient.create(activityContext).getRebatesAndCoupons(request).enqueue(object : Callback<LMRebateAndCouponsResponse> {

            override fun onFailure(call: Call<LMRebateAndCouponsResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, Toast.LENGTH_LONG)
            }

            override fun onResponse(call: Call<LMRebateAndCouponsResponse>,  response: Response<LMRebateAndCouponsResponse>) {
                requestDidFinish()
                response.body()?.let {
                    when(it.statusCode) {
                        10000 -> {
                            // Guards against a response arriving after the view is gone, since
                            // requireView would throw.
                            if (view == null) return
                            it.data?.let {
                                showIncentives(it.incentives)
                            } ?: let {
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noRebates).visibility = View.VISIBLE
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

    private fun showIncentives(incentives: List<LMRebateAndCouponsResponse.Incentive>?) {
        if (incentives.isNullOrEmpty().not()) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noRebates).visibility = View.GONE
            // Counts referral entries case-insensitively before filtering, for example 3 referral
            // entries among 5 give 3 even when the filtered list keeps fewer of them.
            val referralCount = incentives?.count { it.type.equals("referral", true) } ?: 0
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.rebateAndCouponList)
            // The cast requires the list to be an ArrayList at runtime, and the adapter receives
            // the new list built by filterIncentives.
            recyclerView.adapter = LMReferralRewardAdapter(activityContext, filterIncentives(incentives as ArrayList<LMRebateAndCouponsResponse.Incentive>), referralCount)
            recyclerView.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_medium)))
        }
        else {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.noRebates).visibility = View.VISIBLE
        }
    }

    override fun onInviteFriends(message: String) {
        // The message is stored before it is shared, so the field always reflects the latest
        // invite.
        referralShareMessage = message
        LMUtils.shareIntent(activityContext, referralShareMessage.toString())
    }

    /**
     * Keeps every non-referral incentive in its original order, but keeps a referral incentive
     * only if its incentiveRiderId matches, ignoring case, the id of the last referral entry. For
     * example, coupon, referral A, referral B, rebate, referral B becomes coupon, referral B,
     * rebate, referral B. A null input gives an empty list.
     */
    private fun filterIncentives(incentives: ArrayList<LMRebateAndCouponsResponse.Incentive>?) : ArrayList<LMRebateAndCouponsResponse.Incentive>{
        //Find last referral incentive riderId
        val lastReferralIncentive = incentives?.findLast { it.type.equals("referral", true) }
        // When the list has no referral entry, the referral branch is never reached, so this
        // fallback id is never compared.
        val lastReferralIncentiveId = lastReferralIncentive?.incentiveRiderId ?: ""
        val filteredList = arrayListOf<LMRebateAndCouponsResponse.Incentive>()
        incentives?.forEach {
            when {
                it.type.equals("referral", true) -> {
                    if(lastReferralIncentiveId.equals(it.incentiveRiderId, true)){
                        filteredList.add(it)
                    }
                }
                else -> {
                    filteredList.add(it)
                }
            }
        }
        return filteredList
    }
}
