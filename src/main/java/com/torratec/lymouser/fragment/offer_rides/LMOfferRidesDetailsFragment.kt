/*
 * Shows a scrolling list of friend entries passed in through the fragment arguments. onCreate
 * reads the list stored under "OFFER_RIDES_DATA" into friendsDetails. onViewCreated then calls
 * setupViews, which does four things: it sets the header when hosted in LMContainerActivity, gives
 * the RecyclerView a vertical layout with spacing, creates the adapter and hands it the list.
 * onCreate runs before onViewCreated, so the list is already loaded when the adapter first
 * receives it.
 */
package com.torratec.lymouser.fragment.offer_rides

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.offer_rides.LMOfferRidesAdapter
import com.torratec.lymouser.api.response.offerrides.LMOfferRideResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import java.util.ArrayList

class LMOfferRidesDetailsFragment : LMBaseFragment() {


    /**
     * This is null when the argument is missing or is not an ArrayList, and in that case the
     * adapter is handed null as it stands.
     */
    private var friendsDetails: ArrayList<LMOfferRideResponse.FriendsDetail>? = null
    var adapter: LMOfferRidesAdapter? = null

    private fun setupViews() {
        if (activityContext is LMContainerActivity) {
            (activityContext as LMContainerActivity).setHeaderName(getString(R.string.friends_taking_1st_ride))
        }
        LMApplication.instance?.tagScreenName("Rebates")

        val layoutManager = LinearLayoutManager(activityContext)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.offerRidesList).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.offerRidesList)
            .addItemDecoration(
                LMVerticalSpaceItemDecoration(
                    LMUtils.getDimen(
                        activityContext,
                        R.dimen.margin_medium
                    )
                )
            )
        // A new adapter is built each time the view is created. After the view is recreated, for
        // example when the fragment returns from the back stack, the list is rebound from
        // friendsDetails rather than carried over from the old view.
        adapter = LMOfferRidesAdapter(activityContext)
        requireView().findViewById<RecyclerView>(R.id.offerRidesList).adapter = adapter

        updateAdapter()
    }

    private fun updateAdapter() {
        // This does nothing while adapter is null, which is the case before setupViews has run.
        adapter?.setFriendsDetails(friendsDetails)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        friendsDetails = (arguments?.getSerializable("OFFER_RIDES_DATA") as? ArrayList<LMOfferRideResponse.FriendsDetail>?) ?: null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offer_rides_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
