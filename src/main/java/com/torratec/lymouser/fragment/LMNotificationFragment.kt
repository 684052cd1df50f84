/*
 * Loads the signed-in user's notifications, shows them, and then tells the server they were read.
 * onViewCreated calls setupViews, which sets the layout manager and starts fetchNotifications. A
 * status-10000 response goes to showNotifications, and only a non-empty list triggers
 * markNotificationsRead. That call resets the stored notification count to 0 when the server also
 * answers 10000. Both requests send the session id stored in LMPreference, and only the fetch
 * shows the shared progress dialog.
 */
package com.torratec.lymouser.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.notification.LMNotificationListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.notification.LMNotificationResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_notification.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMNotificationFragment : LMBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    fun fetchNotifications() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        // Shows the progress dialog; both callbacks below call requestDidFinish, so the dialog
        // closes whether the call succeeds or fails.
        requestDidStart()
        val countService = LMRetrofitClient.create(activityContext).getNotifications(request)
        countService.enqueue(object : Callback<LMNotificationResponse> {
            override fun onResponse(call: Call<LMNotificationResponse>, response: Response<LMNotificationResponse>) {
                requestDidFinish()
                // body() is null for an unsuccessful HTTP response, and then nothing happens
                // beyond closing the dialog.
                val responseBody = response.body()
                responseBody?.also {
                    when {
                        10000 == it.statusCode -> {
                            // show notification list
                            if (view == null) return@also
                            // A null data field shows the empty-state view directly; an empty list
                            // reaches showNotifications, which does the same.
                            it.data?.also { data -> showNotifications(data as ArrayList<LMNotificationResponse.Notification>) }
                                    ?: apply { noNotifications.visibility = View.VISIBLE }
                        }
                        // For status 30000 the server message is shown and the host, cast to
                        // LMContainerActivity, logs out; the cast throws if the host is another
                        // activity.
                        30000 == it.statusCode -> {
                            showToast(it.message, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> showToast(it.message, 1)
                    }
                }
            }

            override fun onFailure(call: Call<LMNotificationResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })
    }

    fun markNotificationsRead(){
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        val countService = LMRetrofitClient.create(activityContext).readNotification(request)
        countService.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val responseBody = response.body()
                responseBody?.also {
                    when {
                        10000 == it.statusCode -> {
                            LMPreference.setNotificationCount(activityContext, 0)
                        }
                    }
                }
            }

            // A failure is ignored, so the stored count keeps its old value.
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
            }
        })

    }

    fun showNotifications(list: ArrayList<LMNotificationResponse.Notification>) {
        // markNotificationsRead runs only from here, so an empty list leaves the server state and
        // the local count untouched.
        if (list.isNotEmpty()) {
            noNotifications.visibility = View.GONE
            notificationList.adapter = LMNotificationListAdapter(activityContext, list)
            notificationList.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_medium)))
            markNotificationsRead()
        } else noNotifications.visibility = View.VISIBLE
    }

    fun setupViews() {
        LMApplication.getInstance()?.tagScreenName("Notifications")
        // The layout manager is set before the fetch so that the adapter assigned later can lay
        // out its items.
        notificationList.layoutManager = LinearLayoutManager(activityContext)
        fetchNotifications()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
