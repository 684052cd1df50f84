/*
 * Lets the signed-in user view and edit one shared account, called a group here. It loads the
 * group from the server and fills either an organiser layout (editable name, member list, cards
 * and own payment mode) or a member layout (read-only name and own payment mode). Every server
 * action follows the same steps: it builds a request with the stored session id, calls
 * requestDidStart, enqueues a Retrofit call, calls requestDidFinish in both callbacks, then
 * branches on statusCode. Status 10000 takes the success path, and 30000 shows the message and
 * logs out. Several actions and a local broadcast reload the screen through
 * getGroupDetails(false).
 */
package com.torratec.lymouser.fragment.account

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.account.LMGroupMembersAdapter
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.group.LMAddMemberRequest
import com.torratec.lymouser.api.request.group.LMCreateGroupRequest
import com.torratec.lymouser.api.request.group.LMGroupDetailsRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.group.LMAddMemberResponse
import com.torratec.lymouser.api.response.group.LMCreateGroupResponse
import com.torratec.lymouser.api.response.group.LMGroupDetailsResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.dialogs.LMDialogOkCancel
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.payment.LMAddNewCardFragment
import com.torratec.lymouser.fragment.payment.LMAddPaymentMethodTypeFragment
import com.torratec.lymouser.models.ContactModel
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback

/**
 * Serves as the click listener for its own buttons and as the listener for both list adapters. The
 * selectPayment callback has an empty body, so the chosen card is read from the payment adapter
 * only at save time.
 */
class LMAccountDetailsFragment : LMBaseFragment(), View.OnClickListener, LMGroupMembersAdapter.MemberListener,
    LMPaymentListAdapter.SelectPayment {
    /**
     * Read from the "GROUP_ID" argument and sent with every group request. It stays null if the
     * argument is absent.
     */
    private var groupId: String? = null
    /**
     * Read from "GROUP_TYPE" and sent as accountType with every request. It is 0 when the argument
     * is missing, and setupViews then leaves the edit title unchanged because only 2, 3 and 4 are
     * matched.
     */
    private var groupType = 0
    /**
     * Card id sent by saveGroupChanges. It outlives a single save, so a save made with no current
     * selection in the adapter resends the id from the previous save, or null if there was none.
     */
    private var paymentMethodId: String? = null

    /**
     * The details, save, delete-group and delete-member requests are fields that are refilled
     * before each call. The add-member, exit and payment-mode requests are built fresh each time
     * instead.
     */
    private var groupDetailsRequest = LMGroupDetailsRequest()
    private var saveGroupRequest = LMCreateGroupRequest()
    /**
     * Null until the first successful organiser load, then replaced by a new instance on every
     * reload. The member-delete callback compares identity against the adapter captured at tap
     * time to detect that replacement.
     */
    private var membersAdapter: LMGroupMembersAdapter? = null
    private var deleteAccountRequest = LMCreateGroupRequest()
    /**
     * Rebuilt as a new list on each bindPaymentMethods call and handed to a new
     * LMPaymentListAdapter.
     */
    private var paymentDataList: ArrayList<LMPaymentData>? = null
    /**
     * Set in saveGroupChanges from the adapter's selection. After a successful save, its card
     * summary is written into cardNumber.
     */
    private var selectedPaymentData: LMPaymentData? = null
    private var deleteMemberRequest = LMCreateGroupRequest()
    /**
     * The current user's payment mode, as last reported by the server or accepted by it. It starts
     * at 0, so before any load both options open the confirm dialog. It becomes null if the user's
     * member record carries no mode.
     */
    private var prefPaymentMode: Int? = 0
    private lateinit var paymentListAdapter: LMPaymentListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read here, before any view exists, because setupViews and the first load
        // in onViewCreated both depend on groupId and groupType.
        arguments?.run {
            // A missing key makes getString return null, so the assignment is skipped and groupId
            // keeps its current value.
            getString("GROUP_ID")?.run { groupId = this }
            // getInt falls back to 0 when the key is missing.
            groupType = getInt("GROUP_TYPE")
        }
        // Any local broadcast with this action reaches notificationReceiver, which reloads the
        // details for notification types 3 and 4 and ignores all other types.
        LocalBroadcastManager.getInstance(activityContext)
            .registerReceiver(notificationReceiver, IntentFilter("ACTION_NOTIFICATION_REQUEST_ACCEPT_REJECT"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_details, container, false)
    }

    /**
     * Unregisters the receiver, so broadcasts that arrive later no longer trigger reloads.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(notificationReceiver)
    }

    /**
     * Order matters here. setupViews attaches layout managers and decorations before the load can
     * set adapters, and setClickListeners needs the inflated view. The first load passes true so
     * the progress indicator shows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setClickListeners()
        getGroupDetails(true)
    }

    /**
     * Configures both RecyclerViews, sets the edit title from groupType and attaches the four
     * payment-mode rows. It runs once per view creation, so each call adds its decorations exactly
     * once.
     */
    private fun setupViews() {
        // Spacing between rows in both lists comes from the margin_normal dimension.
        val d = LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_normal))
        requireView().findViewById<RecyclerView>(R.id.memberList).addItemDecoration(d)

        // This manager belongs to the payment list only, because a LinearLayoutManager cannot be
        // shared between RecyclerViews. The member list gets its own manager below.
        val mLinearLayoutManager = LinearLayoutManager(activityContext)
        requireView().findViewById<RecyclerView>(R.id.payment_list).run {
            layoutManager = mLinearLayoutManager
            itemAnimator = DefaultItemAnimator()
        }
        requireView().findViewById<RecyclerView>(R.id.payment_list)
            .addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_normal)))

        requireView().findViewById<RecyclerView>(R.id.memberList).run {
            layoutManager = LinearLayoutManager(activityContext)
        }

        // groupType picks the word that replaces "##" in the edit title: 2 gives family, 3
        // business and 4 group. Any other value leaves editGroupText as the layout defines it.
        when (groupType) {
            2 -> LMUtils.setValueToView(
                requireView().findViewById(R.id.editGroupText),
                activityContext.resources.getString(R.string.edit_your_account_details)
                    .replace("##", activityContext.resources.getString(R.string.family))
            )
            3 -> LMUtils.setValueToView(
                requireView().findViewById(R.id.editGroupText),
                activityContext.resources.getString(R.string.edit_your_account_details)
                    .replace("##", activityContext.resources.getString(R.string.business))
            )
            4 -> LMUtils.setValueToView(
                requireView().findViewById(R.id.editGroupText),
                activityContext.resources.getString(R.string.edit_your_account_details)
                    .replace("##", activityContext.resources.getString(R.string.group))
            )
        }

        // The owner and member layouts each have an admin row and a cash row. Both admin rows pass
        // 2 and both cash rows pass 1, so the two layouts share one dialog and one request.
        requireView().findViewById<LinearLayout>(R.id.payByAdmin).setOnClickListener {
            showChangePaymentModeDialog(2)
        }

        requireView().findViewById<LinearLayout>(R.id.payByCash).setOnClickListener {
            showChangePaymentModeDialog(1)
        }

        requireView().findViewById<LinearLayout>(R.id.payByAdminOwner).setOnClickListener {
            showChangePaymentModeDialog(2)
        }

        requireView().findViewById<LinearLayout>(R.id.payByCashOwner).setOnClickListener {
            showChangePaymentModeDialog(1)
        }
    }

    /**
     * Casts the host to LMContainerActivity, so this fragment must be hosted by that activity. Any
     * other host throws ClassCastException.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.edit_profile))
    }

    override fun onClick(v: View?) {
        // The v!! assertion throws if the framework ever passes null. Ids not listed here are
        // ignored.
        when (v!!.id) {
            R.id.addNewMembers -> {
                // Disabled for 600 ms so a quick double tap cannot open the contact picker twice.
                // postDelayed re-enables the view through its own message queue.
                v.isEnabled = false
                v.postDelayed(
                    { v.setEnabled(true) },
                    600
                )
                onButtonTapped()
            }
            // The organiser's add-card link opens the card form directly. The member and owner
            // links below go through the payment-type chooser, which receives the group.
            R.id.addNewPayment -> {
                showAddNewCard()
            }
            R.id.addNewPaymentMember -> {
                showAddPaymentMethodType()
            }
            R.id.addNewPaymentOwner -> {
                showAddPaymentMethodType()
            }
            // Sends the edited name and the selected card. The organiser layout holds both the
            // groupName field and the payment list.
            R.id.updateGroup -> {
                saveGroupChanges()
            }
            R.id.deleteProfile -> {
                showDeleteGroupDialog()
            }
            R.id.exitFromProfile -> {
                showExitFamilyDialog()
            }
        }
    }

    /**
     * Registers this fragment as the listener for the seven buttons handled in onClick. The
     * payment-mode rows got their own lambdas in setupViews.
     */
    private fun setClickListeners() {
        requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.updateGroup).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewPayment).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewMembers).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.deleteProfile).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewPaymentMember).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.exitFromProfile).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewPaymentOwner).setOnClickListener(this)
    }

    /**
     * Only asks the host to open contact selection; no request is sent from here.
     */
    fun onButtonTapped() {
        (activityContext as LMContainerActivity).goToContactSelect()
    }

    //Add Members: the picked contacts are invited, then the group is listed anew
    fun addMembers(contacts: ArrayList<ContactModel>) {
        // Invites the given contacts to this group. On success it reloads the details in the
        // background, so the new members appear through a rebuilt adapter.
        val addMemberRequest = LMAddMemberRequest()
        addMemberRequest.sessionId = LMPreference.getSessionId(activityContext)
        addMemberRequest.groupId = groupId
        addMemberRequest.accountType = groupType
        // Only each contact's number is sent. A contact with a null number throws here, before
        // requestDidStart, so no progress indicator is left showing.
        addMemberRequest.contacts = contacts.map { it.contactNumber!! }
        requestDidStart()
        val addMemberCall = LMRetrofitClient.create(activityContext).addMembersToUserAccount(addMemberRequest)
        addMemberCall.enqueue(object : Callback<LMAddMemberResponse?> {
            override fun onFailure(call: Call<LMAddMemberResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMAddMemberResponse?>, response: retrofit2.Response<LMAddMemberResponse?>) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            showToast(baseResponse.message!!, 2)
                            // Reloads with false because the progress indicator for this call has
                            // already been stopped.
                            getGroupDetails(false)
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(baseResponse.message!!, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    override fun selectPayment(paymentData: LMPaymentData) {

    }

    //Get Group Detail
    fun getGroupDetails(showProgress: Boolean) {
        // Refills the shared request each time, so the current session id is always used.
        // showProgress lets background reloads skip the indicator. requestDidStart and
        // requestDidFinish are paired only when it is true, so they stay balanced.
        groupDetailsRequest.sessionId = LMPreference.getSessionId(activityContext)
        groupDetailsRequest.groupId = groupId
        groupDetailsRequest.accountType = groupType
        if (showProgress) requestDidStart()
        val landingCall = LMRetrofitClient.create(activityContext).userAccountDetails(groupDetailsRequest)
        landingCall.enqueue(object : Callback<LMGroupDetailsResponse?> {
            override fun onFailure(call: Call<LMGroupDetailsResponse?>, t: Throwable) {
                if (showProgress) requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMGroupDetailsResponse?>,
                response: retrofit2.Response<LMGroupDetailsResponse?>
            ) {
                if (showProgress) requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            // The reply can arrive after the view is destroyed. Binding is skipped
                            // in that case because bindGroupDetails calls requireView throughout.
                            if (view != null) bindGroupDetails(baseResponse.data)
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(baseResponse.message!!, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Decides the role by comparing the organiser's id with the stored user id, ignoring case, and
     * fills only the matching layout. A null data does nothing, and a null organiser throws.
     * Layouts are only ever made visible here, never hidden.
     */
    private fun bindGroupDetails(data: LMGroupDetailsResponse.Data?) {
        data?.run {
            if (organiser!!.id.equals(LMPreference.getUserId(activityContext), ignoreCase = true)) { //Group Admin
                requireView().findViewById<LinearLayout>(R.id.ownerLayout).visibility = View.VISIBLE
                // Builds the list the organiser sees. Members with a null userId are always kept,
                // and the current user's own entry is left out. For example, members A(u1),
                // B(null) and C(u9), with current user u9, give the list [A, B].
                val membersList = ArrayList<LMGroupDetailsResponse.Member>()
                members?.run {
                    for (member in this) {
                        if (member.userId == null) {
                            membersList.add(member)
                        } else {
                            if (!member.userId.equals(LMPreference.getUserId(activityContext), ignoreCase = true)) {
                                membersList.add(member)
                            }
                        }
                    }
                }

                // A second pass over the full list finds the organiser's own record for the cash
                // option and payment mode. members!! throws if the list is null, even though the
                // first pass allows null.
                for (member in members!!) {
                    if (member.userId.equals(LMPreference.getUserId(activityContext), ignoreCase = true)) {
                        // The cash row is shown, and the add-card link hidden, only when
                        // isUserEnableCash is exactly 1. Any other value leaves both as the layout
                        // defines them.
                        if (member.isUserEnableCash != null && member.isUserEnableCash == 1) {
                            requireView().findViewById<LinearLayout>(R.id.payByCashOwner).visibility = View.VISIBLE
                            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewPaymentOwner).visibility = View.GONE
                        }
                        // Copies the stored mode so that tapping the active option opens no dialog.
                        prefPaymentMode = member.prefPaymentMode
                        // Mode 1 lights the cash radio, and any other value, null included, lights
                        // the admin radio. Only one image is set to on, and the other keeps its
                        // current drawable.
                        if (member.prefPaymentMode != null && member.prefPaymentMode == 1) {
                            requireView().findViewById<ImageView>(R.id.payByCashOwnerImage)
                                .setImageResource(R.drawable.radio_on)
                        } else {
                            requireView().findViewById<ImageView>(R.id.payByAdminOwnerImage)
                                .setImageResource(R.drawable.radio_on)
                        }
                    }
                }

                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.groupName), name)

                // A new adapter is built on each load, so any position held from an earlier list
                // refers to the old adapter.
                membersAdapter = LMGroupMembersAdapter(activityContext, membersList)
                membersAdapter!!.memberListener = this@LMAccountDetailsFragment
                requireView().findViewById<RecyclerView>(R.id.memberList).adapter = membersAdapter

                //Bind Payment Methods
                bindPaymentMethods(this)
            } else { // Group Member
                // Member branch: shows the group name read-only and then looks up the user's own
                // record, as the organiser branch does, but writes to the member-layout views.
                requireView().findViewById<LinearLayout>(R.id.memberLayout).visibility = View.VISIBLE
                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.groupNameMember), name)
                for (member in members!!) {
                    if (member.userId.equals(LMPreference.getUserId(activityContext), ignoreCase = true)) {
                        // Taken before the cash check, unlike in the organiser branch. The
                        // resulting value is the same because both steps read the same record.
                        prefPaymentMode = member.prefPaymentMode
                        if (member.isUserEnableCash != null && member.isUserEnableCash == 1) {
                            requireView().findViewById<LinearLayout>(R.id.payByCash).visibility = View.VISIBLE
                            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.addNewPaymentMember).visibility = View.GONE
                        }
                        if (member.prefPaymentMode != null && member.prefPaymentMode == 1) {
                            requireView().findViewById<ImageView>(R.id.payByCashImage)
                                .setImageResource(R.drawable.radio_on)
                        } else {
                            requireView().findViewById<ImageView>(R.id.payByAdminImage)
                                .setImageResource(R.drawable.radio_on)
                        }
                    }
                }
                // topLayout is also shown by bindPaymentMethods. In this branch it is shown here,
                // because payment methods are bound only for the organiser.
                requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Turns each server payment method into an LMPaymentData that carries the card and its id. The
     * method whose id equals data.paymentMethodId, ignoring case, is marked selected and its
     * summary is shown.
     */
    private fun bindPaymentMethods(data: LMGroupDetailsResponse.Data) {
        val userPaymentMethods = data.userPaymentMethods
        paymentDataList =
            ArrayList()
        // With a null or empty list, no adapter is set, so the RecyclerView keeps whatever adapter
        // it had, which is none on the first load. topLayout is still shown.
        if (!userPaymentMethods.isNullOrEmpty()) {
            for (userPaymentMethod in userPaymentMethods) {
                val paymentData = LMPaymentData()
                paymentData.card = userPaymentMethod.responseData
                paymentData.paymentMethodId = userPaymentMethod.id
                // Every matching entry is marked selected, and the last one writes cardNumber. A
                // card whose summary is 1234 shows as "**** **** **** 1234". responseData!! throws
                // only for the matched entry.
                if (data.paymentMethodId.equals(userPaymentMethod.id, ignoreCase = true)) {
                    paymentData.isSelected = true
                    LMUtils.setValueToView(
                        requireView().findViewById(R.id.cardNumber),
                        "**** **** **** " + userPaymentMethod.responseData!!.cardSummary
                    )
                }
                paymentDataList!!.add(paymentData)
            }

            // paymentListAdapter is lateinit and is assigned only here. Code that reads it, such
            // as saveGroupChanges or the delete-payment success path, needs at least one payment
            // method to have been bound first; saveGroupChanges checks it first.
            paymentListAdapter = LMPaymentListAdapter(activityContext, paymentDataList!!, true, null)
            // The selection listener is attached after the adapter is set. Its selectPayment
            // callback has an empty body, so selection changes are read from the adapter in
            // saveGroupChanges.
            requireView().findViewById<RecyclerView>(R.id.payment_list).adapter = paymentListAdapter
            paymentListAdapter.setSelectPayment(this@LMAccountDetailsFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
    }


    //Add New Card
    fun showAddNewCard(){
        // Uses add, not replace, so this fragment and its state stay underneath. Back pops the
        // card form with the reverse animation. The tag and back-stack name are shared with
        // editPayment.
        val manager = activityContext.supportFragmentManager
        val transaction = manager.beginTransaction()
        // The four animations cover enter, exit, pop-enter and pop-exit, in that order.
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.add(R.id.fragment_container, LMAddNewCardFragment(), "addNewCard").addToBackStack("addNewCard").commit()
    }


    //Show Add New Payment Method Type
    fun showAddPaymentMethodType() {
        // Opens the payment-type chooser for this group. The argument keys are spelled exactly as
        // written here, and the receiving fragment must read them under the same names.
        val fragment: Fragment = LMAddPaymentMethodTypeFragment()
        val bundle = Bundle()
        bundle.putString("GROUP_ID", groupId)
        bundle.putInt("acountType", groupType)
        bundle.putInt("acountType", groupType)
        bundle.putBoolean("IS_FROM_MEBER", true)
        fragment.setArguments(bundle)
        val manager = activityContext.supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.add(R.id.fragment_container, fragment, "addPaymentType").addToBackStack("addPaymentType")
            .commit()
    }


    //Edit Payment
    override fun editPayment(position: Int, paymentData: LMPaymentData) {
        // Opens the same card form as showAddNewCard, but passes the tapped card under
        // "PAYMENT_DATA". putSerializable requires LMPaymentData to be Serializable.
        val fragment: Fragment = LMAddNewCardFragment()
        val bundle = Bundle()
        bundle.putSerializable("PAYMENT_DATA", paymentData)
        fragment.arguments = bundle
        val manager = activityContext.supportFragmentManager
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.add(R.id.fragment_container, fragment, "addNewCard").addToBackStack("addNewCard")
            .commit()
    }

    //Delete Payment
    override fun deletePayment(position: Int, paymentData: LMPaymentData) {
        // Asks for confirmation before removing a card. The card summary replaces "##" in the
        // message. card!! throws if the card is null, and a null summary is shown as the text
        // null.
        val dialog = LMDialogOkCancel()
        val arguments = Bundle()
        arguments.putString("MESSAGE",
            getString(R.string.delete_card_message)
                .replace("##", paymentData.card!!.cardSummary.toString())
        )
        arguments.putString("OK_BUTTON_TEXT", getString(R.string.confirm))
        arguments.putString("CANCEL_BUTTON_TEXT", getString(R.string.cancel))
        dialog.arguments = arguments
        dialog.dialogListener = object : LMDialogOkCancel.DialogListener {
            override fun onCancel() {
                dialog.dismiss()
            }

            override fun onOk() {
                // Passes the position from tap time. The delete callback uses it only if the
                // adapter has not been rebuilt in the meantime.
                deletePaymentMethod(position, paymentData)
                dialog.dismiss()
            }
        }
        dialog.show(activityContext.supportFragmentManager, "LMDialogOkCancel")
    }

    private fun deletePaymentMethod(position: Int, data: LMPaymentData) {
        // The server identifies the card by its recurring detail reference, not by
        // paymentMethodId. card!! throws before any request is sent if the card is missing.
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.providerReference = data.card!!.recurringRecurringDetailReference
        // Reading this lateinit field is possible here because deletePayment is reached only from
        // that adapter's rows, which means the adapter was initialised first.
        val tappedAdapter = paymentListAdapter
        requestDidStart()
        val baseCall = LMRetrofitClient.create(activityContext).disableCard(request)
        baseCall.enqueue(object : Callback<LMBaseResponse?> {
            override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse?>, response: retrofit2.Response<LMBaseResponse?>) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            showToast(baseResponse.message!!, 2)
                            if (paymentListAdapter != null) {
                                // Removes the row at the position captured when delete was tapped.
                                // If the list was rebuilt meanwhile, it is reloaded.
                                if (paymentListAdapter === tappedAdapter) paymentListAdapter.remove(position)
                                else getGroupDetails(false)
                            }
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(baseResponse.message!!, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    //Delete Group
    private fun showDeleteGroupDialog() {
        // Confirms deletion of the whole group in the shared lymo_common_dialog. Only the title
        // and the yes/no buttons remain visible.
        val dialog = Dialog(activityContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lymo_common_dialog)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)

        // The window is sized from the display: 20 px narrower and 80 px shorter than the screen.
        // A 1080×1920 display gives a 1060×1840 dialog.
        val width = size.x - 20
        val height = size.y - 80

        val layoutParams = WindowManager.LayoutParams()
        // copyFrom keeps the window's other attributes, so only width and height change.
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height

        dialog.window!!.attributes = layoutParams
        dialog.show()

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.isAllCaps = false
        LMUtils.setValueToView(dialogTitle, activityContext.resources.getString(R.string.delete_message_group))
        // The sub-title and content views are hidden, leaving the title as the only text.
        dialog.findViewById<View>(R.id.dialog_sub_title).visibility = View.GONE
        dialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE

        dialog.findViewById<View>(R.id.dialog_no).setOnClickListener { dialog.dismiss() }
        // The dialog is closed before the request starts. Progress is then shown only by
        // requestDidStart.
        dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
            dialog.dismiss()
            deleteGroupAccount()
        }
    }

    /**
     * Deletes the group on the server. On success it sets LMConstants.ACCOUNT_UPDATED and finishes
     * the host activity instead of updating this screen.
     */
    private fun deleteGroupAccount() {
        requestDidStart()
        deleteAccountRequest.sessionId = LMPreference.getSessionId(activityContext)
        deleteAccountRequest.accountType = groupType
        deleteAccountRequest.groupId = groupId
        val markReqCall = LMRetrofitClient.create(activityContext).deleteUserAccount(deleteAccountRequest)
        markReqCall.enqueue(object : Callback<LMBaseResponse?> {
            override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse?>, response: retrofit2.Response<LMBaseResponse?>) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            showToast(baseResponse.message!!, 2)
                            LMConstants.ACCOUNT_UPDATED = true
                            (activityContext as LMContainerActivity).finishActivity()
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(baseResponse.message!!, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    //Delete Member
    override fun deleteMember(position: Int, memberId: String) {
        // Called by the member adapter's delete action. Nothing is removed until the user confirms
        // in the dialog.
        showDeleteMemberDialog(position, memberId)
    }

    private fun showDeleteMemberDialog(position: Int, memberId: String) {
        // The adapter is captured before the dialog opens, so the success callback can tell
        // whether a reload replaced it while the dialog or the request was pending.
        val tappedAdapter = membersAdapter
        val dialog = Dialog(activityContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lymo_common_dialog)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x - 20
        val height = size.y - 80

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height

        dialog.window!!.attributes = layoutParams
        dialog.show()

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.isAllCaps = false
        LMUtils.setValueToView(dialogTitle, activityContext.resources.getString(R.string.delete_message_member))
        dialog.findViewById<View>(R.id.dialog_sub_title).visibility = View.GONE
        dialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE

        dialog.findViewById<View>(R.id.dialog_no).setOnClickListener { dialog.dismiss() }
        // Unlike the other dialogs, this one stays open while the request runs and is dismissed in
        // both callbacks. The shared deleteMemberRequest is refilled on each tap.
        dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
            deleteMemberRequest.sessionId = LMPreference.getSessionId(activityContext)
            deleteMemberRequest.accountType = groupType
            deleteMemberRequest.groupId = groupId
            deleteMemberRequest.memberId = memberId
            requestDidStart()
            val baseCall = LMRetrofitClient.create(activityContext).deleteMembersFromUserAccount(deleteMemberRequest)
            baseCall.enqueue(object : Callback<LMBaseResponse?> {
                override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
                    dialog.dismiss()
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }

                override fun onResponse(call: Call<LMBaseResponse?>, response: retrofit2.Response<LMBaseResponse?>) {
                    dialog.dismiss()
                    requestDidFinish()
                    val baseResponse = response.body()
                    if (baseResponse != null) {
                        when (baseResponse.statusCode) {
                            10000 -> {
                                showToast(baseResponse.message!!, 2)
                                if (membersAdapter != null) {
                                    // Removes the row at the position captured when delete was
                                    // tapped. If the adapter was never built, an error is shown
                                    // instead. If the list was rebuilt meanwhile, it is reloaded.
                                    if (membersAdapter === tappedAdapter) {
                                        membersAdapter!!.removeAt(position)
                                    } else {
                                        getGroupDetails(false)
                                    }
                                } else {
                                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                                }
                            }
                            30000 -> {
                                showToast(baseResponse.message!!, 1)
                                (activityContext as LMContainerActivity).logout()
                            }
                            else -> {
                                showToast(baseResponse.message!!, 1)
                            }
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }
            })
        }
    }

    //Exit From Group
    private fun showExitFamilyDialog() {
        // Confirms leaving the group. The buttons are relabelled to cancel and leave, while the
        // other dialogs keep the layout's default labels.
        val dialog = Dialog(activityContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lymo_common_dialog)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x - 20
        val height = size.y - 80

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height

        dialog.window!!.attributes = layoutParams
        dialog.show()

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.isAllCaps = false
        LMUtils.setValueToView(dialogTitle, activityContext.resources.getString(R.string.exit_message_family))
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_no), activityContext.resources.getString(R.string.cancel))
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_yes), activityContext.resources.getString(R.string.leave))
        dialog.findViewById<View>(R.id.dialog_sub_title).visibility = View.GONE
        dialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE

        dialog.findViewById<View>(R.id.dialog_no).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
            dialog.dismiss()
            exitFromAccount()
        }
    }

    /**
     * Leaves the group on the server. On success it shows no toast, sets ACCOUNT_UPDATED and
     * finishes the host activity. Errors use the two-text toast with the oops title.
     */
    private fun exitFromAccount() {
        val exitAccountRequest = LMCreateGroupRequest()
        exitAccountRequest.sessionId = LMPreference.getSessionId(activityContext)
        exitAccountRequest.accountType = groupType
        exitAccountRequest.groupId = groupId
        requestDidStart()
        val baseCall = LMRetrofitClient.create(activityContext).exitFromUserAccount(exitAccountRequest)
        baseCall.enqueue(object : Callback<LMBaseResponse?> {
            override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse?>, response: retrofit2.Response<LMBaseResponse?>) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            LMConstants.ACCOUNT_UPDATED = true
                            (activityContext as LMContainerActivity).finishActivity()
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            // The server message is passed as is, with no !! assertion, unlike the
                            // 30000 branch above.
                            showToast(activityContext.resources.getString(R.string.oops), baseResponse.message, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.oops),
                        activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    //Save Group
    private fun saveGroupChanges() {
        // Saves the group name and card. paymentType is always 2 for this call, whatever mode the
        // user has chosen.
        saveGroupRequest.sessionId = LMPreference.getSessionId(activityContext)
        saveGroupRequest.groupId = groupId
        // The name is taken from the organiser's editable groupName field as it currently reads,
        // so an unchanged field resends the loaded name.
        saveGroupRequest.name = LMUtils.getValueFromView(requireView().findViewById(R.id.groupName))
        saveGroupRequest.paymentType = 2
        saveGroupRequest.accountType = groupType

        // If paymentListAdapter is uninitialised or has no selection, the
        // previously chosen paymentMethodId (possibly null) is sent unchanged.
        if (::paymentListAdapter.isInitialized) paymentListAdapter.selectedPaymentData?.let {
            selectedPaymentData = it
            paymentMethodId = it.paymentMethodId
        }

        // Either the card just taken from the adapter or the one kept from an earlier save.
        saveGroupRequest.paymentMethodId = paymentMethodId

        requestDidStart()
        val saveGroupReqCall = LMRetrofitClient.create(activityContext).editUserAccount(saveGroupRequest)
        saveGroupReqCall.enqueue(object : Callback<LMCreateGroupResponse?> {
            override fun onFailure(call: Call<LMCreateGroupResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMCreateGroupResponse?>,
                response: retrofit2.Response<LMCreateGroupResponse?>
            ) {
                requestDidFinish()
                val statusResponse = response.body()
                if (statusResponse != null) {
                    if (10000 == statusResponse.statusCode) {
                        LMConstants.ACCOUNT_UPDATED = true
                        showToast(statusResponse.message, 2)
                        // Uses the view?. safe call because the reply can come after the view is
                        // destroyed. selectedPaymentData may date from an earlier save if nothing
                        // was selected this time. card!! throws if it is null.
                        if (selectedPaymentData != null) {
                            view?.findViewById<LMGothamRoundedMediumTextView>(R.id.cardNumber)?.text =
                                "**** **** **** " + selectedPaymentData!!.card!!.cardSummary
                        }
                    } else if (30000 == statusResponse.statusCode) {
                        showToast(statusResponse.message, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else {
                        showToast(statusResponse.message, 1)
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    //Change Payment Mode
    private fun showChangePaymentModeDialog(paymentMode: Int) {
        // Opens the dialog only when the mode changes. With prefPaymentMode 1, tapping cash (1)
        // does nothing, while tapping admin (2) asks for confirmation. A null mode always asks.
        if (prefPaymentMode == null || prefPaymentMode != paymentMode) {
            val dialog = Dialog(activityContext)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.lymo_common_dialog)
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)

            // Same sizing as the other dialogs: a 1080×1920 display gives a 1060×1840 window.
            val width = size.x - 20
            val height = size.y - 80

            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            layoutParams.width = width
            layoutParams.height = height

            dialog.window!!.attributes = layoutParams
            dialog.show()

            val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_title)
            dialogTitle.isAllCaps = false
            LMUtils.setValueToView(dialogTitle, activityContext.resources.getString(R.string.change_payment_mode_message))
            dialog.findViewById<View>(R.id.dialog_sub_title).visibility = View.GONE
            dialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE

            dialog.findViewById<View>(R.id.dialog_no).setOnClickListener { dialog.dismiss() }
            dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
                dialog.dismiss()
                // The request runs asynchronously. The radio images switch only when the server
                // accepts the change.
                changePaymentMode(paymentMode)
            }
        }
    }

    /**
     * Asks the server to change the current user's payment mode for this group. Here the group id
     * is sent as accountId rather than groupId.
     */
    private fun changePaymentMode(paymentMode: Int) {
        val changeModeRequest = LMCreateGroupRequest()
        changeModeRequest.sessionId = LMPreference.getSessionId(activityContext)
        changeModeRequest.accountType = groupType
        changeModeRequest.accountId = groupId
        changeModeRequest.prefPaymentMode = paymentMode
        requestDidStart()
        val baseCall = LMRetrofitClient.create(activityContext).changeMemberPaymentMode(changeModeRequest)
        baseCall.enqueue(object : Callback<LMBaseResponse?> {
            override fun onFailure(call: Call<LMBaseResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse?>, response: retrofit2.Response<LMBaseResponse?>) {
                requestDidFinish()
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            LMConstants.ACCOUNT_UPDATED = true
                            // Stored only on success, so after a failed change both the dialog
                            // guard and the radios keep their previous state.
                            prefPaymentMode = paymentMode
                            // All four radios are set, covering whichever layout is visible, and
                            // each pair is switched to one on and one off. The bind step, by
                            // contrast, only turns one radio on. The view check guards against a
                            // reply that arrives after the view is destroyed.
                            if (view != null) {
                                if (2 == paymentMode) {
                                    requireView().findViewById<ImageView>(R.id.payByAdminOwnerImage)
                                        .setImageResource(R.drawable.radio_on)
                                    requireView().findViewById<ImageView>(R.id.payByCashOwnerImage)
                                        .setImageResource(R.drawable.radio_off)
                                    requireView().findViewById<ImageView>(R.id.payByAdminImage)
                                        .setImageResource(R.drawable.radio_on)
                                    requireView().findViewById<ImageView>(R.id.payByCashImage)
                                        .setImageResource(R.drawable.radio_off)
                                } else {
                                    requireView().findViewById<ImageView>(R.id.payByAdminOwnerImage)
                                        .setImageResource(R.drawable.radio_off)
                                    requireView().findViewById<ImageView>(R.id.payByCashOwnerImage)
                                        .setImageResource(R.drawable.radio_on)
                                    requireView().findViewById<ImageView>(R.id.payByAdminImage)
                                        .setImageResource(R.drawable.radio_off)
                                    requireView().findViewById<ImageView>(R.id.payByCashImage)
                                        .setImageResource(R.drawable.radio_on)
                                }
                            }
                            showToast(activityContext.resources.getString(R.string.success), baseResponse.message, 2)
                        }
                        30000 -> {
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(activityContext.resources.getString(R.string.oops), baseResponse.message, 1)
                        }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.oops),
                        activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Reacts to the broadcast registered in onCreate. A missing notificationType extra defaults to
     * 0, which is ignored.
     */
    private val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("notificationType", 0)) {
                // Types 3 and 4 both reload the details silently with false. Because the reload
                // rebuilds the adapters, a delete still in flight falls back to another reload
                // rather than removing a row by a position that may be stale.
                3 -> getGroupDetails(false)
                4 -> getGroupDetails(false)
            }
        }
    }
}
