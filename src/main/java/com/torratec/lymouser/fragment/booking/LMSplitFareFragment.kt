/*
 * Shows the people sharing a trip's fare in a grid and lets the user add more. Trip id, fare
 * estimate and currency come from the fragment arguments in onCreate. Once the view exists, init
 * binds the grid to a list shared with the adapter and loads the users. A local broadcast receiver
 * reloads them without the loader when accept or reject notifications arrive. populateUsers
 * rebuilds the list as the current user, then the returned users, then a trailing add tile;
 * addSplitFare sends one picked contact and rebuilds the list from the reply.
 */
package com.torratec.lymouser.fragment.booking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.LMSplitFareUserAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.splitfare.LMSplitFareUserRequest
import com.torratec.lymouser.api.response.splitfare.LMSplitFareUserListResponse
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMSplitFareUser
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Simple [Fragment] subclass.
 */
class LMSplitFareFragment : LMBaseFragment() {
    /**
     * Set only from the TRIP_ID argument, and copied into every split fare request built here.
     */
    private var tripId: String? = null
    /**
     * Fare estimate and currency fill the current user's tile; the currency is also given to every
     * returned user.
     */
    private var fareEstimate: String? = null
    private var fareCurrency: String? = null
    private var adapter: LMSplitFareUserAdapter? = null
    /**
     * Backing list for the grid; it is null until init runs and is then the same instance the
     * adapter holds.
     */
    private var users: ArrayList<LMSplitFareUser>? = null

    // Reloads the split fare users when a split fare request is accepted or rejected
    private val splitFareNotificationReceiver = object : BroadcastReceiver() {
        // Only types 4502 and 4503 act: the list is fetched again without the loader and
        // notification id 2 is cleared. A missing extra reads as 0 and is ignored.
        override fun onReceive(context: Context, intent: Intent) {
            // Extract data included in the Intent
            val userType = intent.getIntExtra("notificationType", 0)
            if (userType == 4502 || userType == 4503) {
                fetchSplitFareUsers(false)
                LMUtils.cancelNotification(activityContext, 2)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_split_fare, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered when the view is created and unregistered in onDestroyView, so the receiver
        // is attached only while the fragment has a view.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(splitFareNotificationReceiver, IntentFilter("ACTION_NOTIFICATION_SPLIT_FARE_ACCEPT_REJECT"))
        init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Absent keys read as empty strings; with no arguments at all, the three fields stay
            // null.
            tripId = args.getString("TRIP_ID", "")
            fareEstimate = args.getString("FARE_ESTIMATE", "")
            fareCurrency = args.getString("FARE_CURRENCY", "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(splitFareNotificationReceiver)
    }

    /**
     * The isLoader flag decides whether the blocking loader appears, and the same flag guards
     * requestDidFinish in both callbacks, so start and finish stay paired. Status 10000 rebuilds
     * the grid from data. Status 30000 shows the message on top and logs out, but only when the
     * host is an LMBaseActivity. Any other code shows the server message, and a missing body shows
     * the generic API error.
     */
    fun fetchSplitFareUsers(isLoader: Boolean) {
        val request = LMSplitFareUserRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.tripId = tripId

        if (isLoader) {
            requestDidStart()
        }

        LMRetrofitClient.createNodeClient(activityContext).getSplitFareUsers().enqueue(object : Callback<LMSplitFareUserListResponse> {
            override fun onFailure(call: Call<LMSplitFareUserListResponse>, t: Throwable) {
                if (isLoader) {
                    requestDidFinish()
                }
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMSplitFareUserListResponse>, response: Response<LMSplitFareUserListResponse>) {
                if (isLoader) {
                    requestDidFinish()
                }
                val response = response.body()

                if (null != response) {
                    if (null != response.statusCode && 10000 == response.statusCode) {
                        populateUsers(response.data)
                    } else if (null != response.statusCode && 30000 == response.statusCode) {
                        if (activityContext is LMBaseActivity) {
                            LMUtils.showToastOnTop(activityContext, response.message!!, 1)
                            (activityContext as LMBaseActivity).logout()
                        }
                    } else {
                        showToast(response.message!!, 1)
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    internal fun init() {
        users = ArrayList()
        // The adapter receives the same list that populateUsers later clears and refills, so a
        // refill changes the adapter's data as well.
        adapter = LMSplitFareUserAdapter(activityContext, users!!)
        // init runs from onViewCreated, so the view is present at this point.
        val gridView = view!!.findViewById<View>(R.id.split_fare_grid) as GridView
        gridView.adapter = adapter
        // The trailing add tile opens the contact picker, which hands the picked contacts back.
        gridView.setOnItemClickListener { _, _, position, _ ->
            if (position == users!!.size - 1) (activityContext as LMContainerActivity).goToContactSelect()
        }

        // fetch Users from API
        fetchSplitFareUsers(true)
    }

    /**
     * Builds the list as the own tile, then the returned users in order, then the add tile. For
     * example, two returned users with statuses 1 and 2 give four entries. The own tile takes the
     * price range of the status 1 user, and position 3 is the add tile.
     */
    internal fun populateUsers(userArray: List<LMSplitFareUserListResponse.LMSplitFareUser>?) {
        users?.clear()
        val myUser = LMSplitFareUser()
        myUser.name = LMPreference.getUserName(activityContext)
        myUser.mobile = LMPreference.getUserMobile(activityContext)
        myUser.image = LMPreference.getUserProfile(activityContext)
        myUser.status = 3
        myUser.currency = fareCurrency
        myUser.priceRange = fareEstimate
        // The own price range becomes that of the last returned user with status 1; if none has
        // status 1, it keeps fareEstimate.
        if (null != userArray && !userArray.isEmpty()) {
            for (currentUser in userArray) {
                if (null != currentUser.status && 1 == currentUser.status) {
                    myUser.priceRange = currentUser.priceRange
                }
            }
        } else {
            myUser.priceRange = fareEstimate
        }
        myUser.isUser = true
        users!!.add(myUser)

        if (null != userArray && !userArray.isEmpty()) {
            for (currentUser in userArray) {
                val user = LMSplitFareUser()
                user.name = currentUser.userFName + " " + currentUser.userLName
                user.mobile = currentUser.userMobile
                user.image = currentUser.userImage
                // Each returned user reuses the server status as is, while the own tile is fixed
                // at status 3 above.
                user.isUser = true
                user.status = currentUser.status
                user.priceRange = currentUser.priceRange
                user.currency = fareCurrency
                users!!.add(user)
            }
        }

        val addUser = LMSplitFareUser()
        addUser.name = activityContext.resources.getString(R.string.split_fare)
        addUser.imageId = R.drawable.splitfare_pro_icon
        // Inserting at index size appends, which keeps the add tile last; the grid's click
        // listener opens the contact picker only for position size - 1.
        users!!.add(users!!.size, addUser)
        if (null != adapter) {
            adapter!!.setSplitFareUsers(users!!)
        }

        // If the view is already gone, the method stops after updating the adapter. Otherwise the
        // split fare layout is made visible once a list has been built.
        val splitFareLayout = view?.findViewById<View>(R.id.split_fare_layout) as LinearLayout? ?: return
        splitFareLayout.visibility = View.VISIBLE
    }

    /**
     * A null contact sends nothing. The contact's mobile and user id go out with the session and
     * trip id. Unlike fetchSplitFareUsers, this call always shows the loader.
     */
    fun addSplitFare(fareSplitData: LMSplitFareUser?) {
        if (null != fareSplitData) {
            val request = LMSplitFareUserRequest()
            request.mobile = fareSplitData.mobile
            request.sessionId = LMPreference.getSessionId(activityContext)
            request.tripId = tripId
            request.userId = fareSplitData.userId
            requestDidStart()
            LMRetrofitClient.createNodeClient(activityContext).addSpitFareUser(request).enqueue(object : Callback<LMSplitFareUserListResponse> {
                override fun onFailure(call: Call<LMSplitFareUserListResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }

                override fun onResponse(call: Call<LMSplitFareUserListResponse>, response: Response<LMSplitFareUserListResponse>) {
                    requestDidFinish()
                    val response = response.body()

                    if (null != response) {
                        if (null != response.statusCode && 10000 == response.statusCode) {
                            showToast(response.message!!, 2)
                            // A success reply with no data leaves the current grid untouched;
                            // otherwise the whole list is replaced by the returned users.
                            val users = response.data ?: return
                            this@LMSplitFareFragment.users!!.clear()
                            populateUsers(users)
                        } else if (null != response.statusCode && 30000 == response.statusCode) {
                            if (activityContext is LMBaseActivity) {
                                LMUtils.showToastOnTop(activityContext, response.message!!, 1)
                                (activityContext as LMBaseActivity).logout()
                            }
                        } else {
                            showToast(response.message!!, 1)
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }
            })
        }
    }

    /**
     * Requires the host to be an LMContainerActivity, because the cast fails for any other
     * activity.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.split_fare))
    }
}
