/*
 * Shows the personal account's payment methods and lets the user pick, add, edit or delete one.
 * Once the view exists, it sets up the list and asks the server for the account's details, using
 * the stored session and groupId. The reply becomes LMPaymentData rows, an optional cash row first
 * and then one per card. These rows go to LMPaymentListAdapter, which calls back here for select,
 * edit and delete. Selecting saves the choice on the server, deleting asks for confirmation and
 * then disables the card, and adding or editing pushes another fragment over this one. Every reply
 * is read the same way: 10000 is success, 30000 logs out, and anything else shows the server
 * message.
 */
package com.torratec.lymouser.fragment.personal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.group.LMCreateGroupRequest
import com.torratec.lymouser.api.request.group.LMGroupDetailsRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.group.LMCreateGroupResponse
import com.torratec.lymouser.api.response.group.LMGroupDetailsResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.dialogs.LMDialogOkCancel
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.payment.LMAddNewCardFragment
import com.torratec.lymouser.fragment.payment.LMAddPaymentMethodTypeFragment
import com.torratec.lymouser.models.LMCash
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_personal_account.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the adapter's SelectPayment listener and the add button's click listener. Each network
 * call here calls requestDidStart before enqueueing and requestDidFinish first thing in both
 * onFailure and onResponse.
 */
class LMPersonalAccountFragment : LMBaseFragment(), View.OnClickListener, LMPaymentListAdapter.SelectPayment {

    /**
     * Replaced by a new list on each bindGroupDetails, and that new list is the one handed to the
     * adapter.
     */
    var paymentDataList = ArrayList<LMPaymentData>()
    private var group: LMGroup? = null
    /**
     * Taken from the "group" argument's id or from "GROUP_ID". It is sent with the details and
     * account edit requests and passed to the add-payment-type screen.
     */
    private var groupId: String? = null
    private var paymentListAdapter: LMPaymentListAdapter? = null
    // With cash enabled, the add button leads straight to adding a card
    var cashEnabled = false
    /**
     * Kept and reused for every selection. selectPayment rewrites each field it uses, setting
     * paymentMethodId back to null for cash so an earlier card id is not sent again.
     */
    var createGroupRequest = LMCreateGroupRequest()
    private var groupDetailsRequest = LMGroupDetailsRequest()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments are optional. When both are present, "GROUP_ID" wins because it is read
        // second: a group id "A" with GROUP_ID "B" leaves groupId as "B".
        arguments?.let {
            val groupDetails = it.getSerializable("group")
            if (groupDetails != null) {
                group = groupDetails as LMGroup
                groupId = group!!.id
            }
            val id = it.getString("GROUP_ID")
            if (id != null) {
                groupId = id
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_personal_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupPaymentList fires the details request only after the layout manager is set, so a
        // reply always binds to a configured list. The click listener is attached afterwards.
        setupPaymentList()
        setupListeners()
    }

    /**
     * Both branches add the new fragment over this one instead of replacing it and put it on the
     * back stack, so back pops it and this screen shows again. Without cash, the type chooser gets
     * the groupId and account type 1.
     */
    fun showAddPaymentScreen() {
        if (cashEnabled) {
            val fragmentManager: FragmentManager = activityContext.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.slide_out_down)
            transaction.add(R.id.fragment_container,
                    LMAddNewCardFragment(), "addNewCard")
                    .addToBackStack("addNewCard").commit()
        } else {
            val personalAccountFragment: Fragment = LMAddPaymentMethodTypeFragment()
            val bundle = Bundle()
            bundle.putString("GROUP_ID", groupId)
            bundle.putInt("acountType", 1)
            personalAccountFragment.arguments = bundle
            val fragmentManager: FragmentManager = activityContext.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                    R.anim.slide_in_up, R.anim.slide_out_down)
            transaction.add(R.id.fragment_container, personalAccountFragment,
                    "addPaymentType")
                    .addToBackStack("addPaymentType").commit()
        }
    }

    override fun onClick(view: View) {
        if (view.id == R.id.addNewPayment) {
            showAddPaymentScreen()
        }
    }

    /**
     * Account type 1 is used here, in the edit request and in the add-payment-type arguments. The
     * request object is a field that is refilled before each call.
     */
    fun getGroupDetails() {
        groupDetailsRequest.sessionId = LMPreference.getSessionId(activityContext)
        groupDetailsRequest.groupId = groupId
        groupDetailsRequest.accountType = 1
        requestDidStart()
        val apiInterface = LMRetrofitClient.create(activityContext)
        val call: Call<LMGroupDetailsResponse> = apiInterface.userAccountDetails(groupDetailsRequest)
        call.enqueue(object : Callback<LMGroupDetailsResponse> {
            override fun onFailure(call: Call<LMGroupDetailsResponse>,
                                   t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMGroupDetailsResponse>,
                                    response: Response<LMGroupDetailsResponse>) {
                requestDidFinish()
                // A reply without a body, as Retrofit gives for HTTP error statuses, shows the
                // generic API error message.
                if (response.body() == null) {
                    showToast(activityContext.resources.getString(R.string.error_api_message),
                            1)
                } else {
                    val baseResponse = response.body()
                    // Status 30000 shows the server message and logs out through the container
                    // activity, so this only works while hosted by LMContainerActivity.
                    if (30000 == baseResponse!!.statusCode) {
                        showToast(baseResponse.message!!, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else if (10000 == baseResponse.statusCode) {
                        val data = baseResponse.data
                        // The view check matters because the reply can arrive after this
                        // fragment's view is gone, and binding would then reach views that no
                        // longer exist.
                        if (data != null && view != null) {
                            bindGroupDetails(data)
                        }
                    } else {
                        showToast(baseResponse.message!!, 1)
                    }
                }
            }
        })
    }

    /**
     * Rows are ordered with the cash row at index 0 when enabled and cards after it in server
     * order. With cash present, the first card is therefore at adapter position 1.
     */
    fun bindGroupDetails(groupDetailsData: LMGroupDetailsResponse.Data) {
        val cards = groupDetailsData.userPaymentMethods
        paymentDataList = ArrayList()
        // A value of 1 enables cash. It also sets the add button's label and the cashEnabled flag
        // that showAddPaymentScreen reads.
        if (1 == groupDetailsData.isUserEnableCash) {
            LMUtils.setValueToView(addNewPayment, activityContext.resources
                    .getString(R.string.add_credit_card))
            cashEnabled = true
            val paymentData = LMPaymentData()
            val cash = LMCash()
            cash.name = activityContext.resources.getString(R.string.cash)
            paymentData.cash = cash
            // A null paymentMethodId is what marks this row as cash. selectPayment relies on it to
            // send payment type 1.
            paymentData.paymentMethodId = null
            // Cash is preselected only when the account has no payment method set.
            if (groupDetailsData.paymentMethodId == null) {
                paymentData.selected = true
            }
            paymentDataList.add(paymentData)
        } else {
            LMUtils.setValueToView(addNewPayment,
                    activityContext.resources.getString(R.string.add_new_payment_method))
            cashEnabled = false
        }

        if (cards != null && cards.isNotEmpty()) {
            // Records in preferences that a card exists. Nothing here sets it back to false.
            LMPreference.setIsCardAdded(activityContext, true)
            for (card in cards) {
                val paymentData = LMPaymentData()
                paymentData.card = card.responseData
                paymentData.paymentMethodId = card.id
                // The match ignores case, so a selected id "AB12" marks a card with id "ab12". A
                // null account paymentMethodId matches no card whose id is non-null.
                if (groupDetailsData.paymentMethodId.equals(card.id, ignoreCase = true)) {
                    paymentData.selected = true
                }
                paymentData.paymentMethodId = card.id
                paymentDataList.add(paymentData)
            }
        }
        // Each bind builds a fresh adapter, replacing any earlier one, and registers this fragment
        // for selection, edit and delete callbacks.
        if (paymentDataList.isNotEmpty()) {
            noPaymentMethodMessage.visibility = View.GONE
            cardLayout.visibility = View.VISIBLE
            paymentListAdapter = LMPaymentListAdapter(activityContext, paymentDataList, true,
                    null)
            paymentListAdapter!!.setSelectPayment(this)
            payment_list.adapter = paymentListAdapter
        } else {
            noPaymentMethodMessage.visibility = View.VISIBLE
            cardLayout.visibility = View.GONE
        }
        accountLayout.visibility = View.VISIBLE
    }

    /**
     * The "##" in the message is replaced by the card summary, so paymentData.card must be
     * non-null here.
     */
    override fun deletePayment(position: Int, paymentData: LMPaymentData) {
        val alertDialog = LMDialogOkCancel()
        val bundle = Bundle()
        bundle.putString("MESSAGE", getString(R.string.delete_card_message)
                .replace("##", paymentData.card!!.cardSummary.toString()))
        bundle.putString("OK_BUTTON_TEXT", getString(R.string.confirm))
        bundle.putString("CANCEL_BUTTON_TEXT", getString(R.string.cancel))
        alertDialog.arguments = bundle
        alertDialog.dialogListener = object : LMDialogOkCancel.DialogListener {
            override fun onOk() {
                // The row is not removed here. removeCard drops it only after the server confirms.
                removeCard(position, paymentData)
                alertDialog.dismiss()
            }

            override fun onCancel() {
                alertDialog.dismiss()
            }
        }
        alertDialog.show(activityContext.supportFragmentManager,
                "LMDialogOkCancel")
    }

    /**
     * The whole row is passed under "PAYMENT_DATA" for LMAddNewCardFragment to read. It reuses the
     * "addNewCard" tag and back stack name of the add flow.
     */
    override fun editPayment(position: Int, paymentData: LMPaymentData) {
        val fragment: Fragment = LMAddNewCardFragment()
        val bundle = Bundle()
        bundle.putSerializable("PAYMENT_DATA", paymentData)
        fragment.arguments = bundle
        val fragmentManager = activityContext.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.add(R.id.fragment_container,
                fragment, "addNewCard")
                .addToBackStack("addNewCard").commit()
    }

    fun setupPaymentList() {
        // Tags the screen name through the application instance; this is skipped when the instance
        // is null.
        LMApplication.instance?.tagScreenName("Choose Payment method")
        val linearLayoutManager = LinearLayoutManager(activityContext)
        payment_list.layoutManager = linearLayoutManager
        payment_list.itemAnimator = DefaultItemAnimator()
        payment_list.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils
                .getDimen(activityContext, R.dimen.margin_medium)))
        getGroupDetails()
    }

    /**
     * Saves the choice on the server at once. A row with an id is sent as payment type 2 with that
     * id, and the cash row is sent as type 1 with no id. The account name is always the localized
     * "personal" string.
     */
    override fun selectPayment(paymentData: LMPaymentData) {
        createGroupRequest.sessionId = LMPreference.getSessionId(activityContext)
        createGroupRequest.groupId = groupId
        createGroupRequest.name = activityContext.resources.getString(R.string.personal)
        createGroupRequest.accountType = 1
        if (paymentData.paymentMethodId != null) {
            createGroupRequest.paymentMethodId = paymentData.paymentMethodId
            createGroupRequest.paymentType = 2
        } else {
            createGroupRequest.paymentMethodId = null
            createGroupRequest.paymentType = 1
        }
        requestDidStart()
        val apiInterface = LMRetrofitClient.create(activityContext)
        val call: Call<LMCreateGroupResponse> = apiInterface.editUserAccount(createGroupRequest)
        call.enqueue(object : Callback<LMCreateGroupResponse> {
            override fun onFailure(call: Call<LMCreateGroupResponse>,
                                   t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMCreateGroupResponse>,
                                    response: Response<LMCreateGroupResponse>) {
                requestDidFinish()
                if (response.body() == null) {
                    showToast(activityContext.resources.getString(R.string.error_api_message),
                            1)
                } else {
                    val baseResponse = response.body()
                    if (10000 == baseResponse!!.statusCode) {
                        // In this class, showToast gets 2 on success paths and 1 on every error
                        // path.
                        showToast(baseResponse.message!!, 2)
                        // A shared flag set on success; this class never clears it.
                        LMConstants.ACCOUNT_UPDATED = true
                    } else if (30000 == baseResponse.statusCode) {
                        showToast(baseResponse.message!!, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else {
                        showToast(baseResponse.message!!, 1)
                    }
                }
            }
        })
    }

    fun setupListeners() {
        addNewPayment.setOnClickListener(this)
    }

    /**
     * Casts the host to LMContainerActivity, so this works only inside that activity.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity)
                .setHeaderName(activityContext.resources.getString(R.string.my_payment_methods))
    }

    /**
     * The server identifies the card by its recurring detail reference, not by paymentMethodId.
     * The position is kept so the matching adapter row can be dropped on success.
     */
    fun removeCard(position: Int, cardData: LMPaymentData) {
        val baseRequest = LMBaseRequest()
        baseRequest.sessionId = LMPreference.getSessionId(activityContext)
        baseRequest.providerReference = cardData.card!!.recurringRecurringDetailReference
        requestDidStart()
        val apiInterface =
                LMRetrofitClient.create(activityContext)
        val call =
                apiInterface.disableCard(baseRequest)
        call.enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>,
                                   t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>,
                                    response: Response<LMBaseResponse>) {
                requestDidFinish()
                if (response.body() == null) {
                    showToast(activityContext.resources.getString(R.string.error_api_message),
                            1)
                } else {
                    val baseResponse = response.body()
                    if (10000 == baseResponse!!.statusCode) {
                        showToast(baseResponse.message!!, 2)
                        // The row is removed only on status 10000, so a failed or rejected call
                        // leaves the list as it was.
                        paymentListAdapter?.remove(position)
                    } else if (30000 == baseResponse.statusCode) {
                        showToast(baseResponse.message!!, 1)
                        (activityContext as LMContainerActivity).logout()
                    } else {
                        showToast(baseResponse.message!!, 1)
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
