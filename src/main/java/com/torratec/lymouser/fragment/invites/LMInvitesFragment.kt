/*
 * Lists friend-request invitations for the stored session and lets the user join or reject each
 * one. onViewCreated clears a notification, prepares the RecyclerView and calls loadInvitations.
 * Its callback passes the data to showInvitations, which builds the adapter and registers this
 * fragment as its listener. Taps come back through accept or reject into sendInvitationAction,
 * which posts the choice and, on success, removes that row and sets a shared flag. Both requests
 * handle replies the same way: status 10000 proceeds, 30000 shows the message and logs out, and
 * anything else only shows the message.
 */
package com.torratec.lymouser.fragment.invites

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.account.LMInvitationListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.group.LMCreateGroupRequest
import com.torratec.lymouser.api.response.group.LMCreateGroupResponse
import com.torratec.lymouser.api.response.group.LMInvitationData
import com.torratec.lymouser.api.response.group.LMInvitationResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMInvitesFragment : LMBaseFragment() , LMInvitationListAdapter.InvitationListener{

    /**
     * Both request objects are reused fields, overwritten before every call rather than rebuilt.
     */
    var listRequest = LMBaseRequest()
    var actionRequest = LMCreateGroupRequest()

    /**
     * Assigned only in showInvitations. accept and reject come from this adapter, so it is already
     * set when sendInvitationAction's callback uses it.
     */
    lateinit var invitationAdapter: LMInvitationListAdapter


    fun loadInvitations() {

        listRequest.sessionId = LMPreference.getSessionId(activityContext)
        listRequest.filterBy = "FRIEND_REQUEST"

        // Every callback path below calls requestDidFinish first, so each start is matched by a
        // finish whether the call fails or returns.
        requestDidStart()
        val service = LMRetrofitClient.create(activityContext)
        service.getNotificationList(listRequest).enqueue(object : Callback<LMInvitationResponse>{
            override fun onFailure(call: Call<LMInvitationResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMInvitationResponse>,
                response: Response<LMInvitationResponse>
            ) {
                requestDidFinish()
                // Retrofit gives a null body for non-success replies, so those fall through to the
                // generic error toast.
                val res = response.body()
                if(res != null) {
                    if (10000 == res.statusCode) {

                        val ListData = res.data
                        // A null data field shows nothing and leaves any current list in place.
                        if (ListData != null) {
                            showInvitations(ListData)
                        }
                    } else if (30000 == res.statusCode) {
                        showToast(res.message, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else showToast(res.message, 1)

                }else{
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    fun setupRecyclerView(){
        // Only layout and spacing are set here; the adapter arrives later from showInvitations
        // once the request returns.
        requireView().findViewById<RecyclerView>(R.id.invitation_list).layoutManager = LinearLayoutManager(activityContext)
        requireView().findViewById<RecyclerView>(R.id.invitation_list).addItemDecoration(
            LMVerticalSpaceItemDecoration(
                LMUtils.getDimen(
                    activityContext,
                    R.dimen.margin_medium
                )
            )
        )
    }
    fun showInvitations(invitationList: List<LMInvitationData>) {

        // The cast requires the runtime list to be an ArrayList. Each load replaces the adapter
        // outright instead of updating it.
        invitationAdapter = LMInvitationListAdapter(activityContext, invitationList as ArrayList<LMInvitationData>)
        invitationAdapter.setInvitationListener(this)
        // Uses view?. rather than requireView() because this runs from a network callback, when
        // the view may already be gone; in that case the assignment is skipped.
        view?.findViewById<RecyclerView>(R.id.invitation_list)?.adapter = invitationAdapter
    }

    override fun accept(invitationData: LMInvitationData, position: Int) {

        // The literal "join" (or "reject" below) is sent unchanged as the request's status.
        sendInvitationAction(
            "join", invitationData, position
        )
    }

    override fun reject(invitationData: LMInvitationData, position: Int) {
        sendInvitationAction(
            "reject", invitationData, position
        )

    }

    /**
     * The invitation's groupType and dataId fill accountType and groupId. position is captured now
     * and used only after the reply arrives.
     */
    fun sendInvitationAction(actionType: String, invitationData: LMInvitationData, position: Int) {

        actionRequest.sessionId = LMPreference.getSessionId(activityContext)
        actionRequest.accountType = invitationData.groupType
        actionRequest.status = actionType
        actionRequest.groupId = invitationData.dataId

        requestDidStart()
        val service = LMRetrofitClient.create(activityContext)
        service.joinOrRejectUserAccount(actionRequest).enqueue(object : Callback<LMCreateGroupResponse>{
            override fun onFailure(call: Call<LMCreateGroupResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMCreateGroupResponse>,
                response: Response<LMCreateGroupResponse>
            ) {
                requestDidFinish()
                val res = response.body()
                if(res != null) {
                    if (10000 == res.statusCode) {
                        // Set to true on success; nothing in this class resets it.
                        LMConstants.INVITES_UPDATED = true
                        showToast(res.message, 2)
                        // Removes by the position given at tap time, so the row must still be at
                        // that index when the reply comes back.
                        invitationAdapter.removeAt(position)
                    } else if (30000 == res.statusCode) {
                        showToast(res.message, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else showToast(res.message, 1)

                }else{
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invitations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dismisses the notification posted under id 1 as the invitations screen opens.
        LMUtils.cancelNotification(
            activityContext,
            1
        )

        // Setup runs before loading, so layout and spacing are in place before showInvitations
        // attaches the adapter.
        setupRecyclerView()
        loadInvitations()
    }

}
