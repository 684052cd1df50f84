/*
 * Fragment for creating a family, business or group account: the user picks a type, enters a name,
 * chooses a saved card and adds member contacts, and the result is posted to the server.
 * onViewCreated sets up the two lists and the click handlers, then starts the card-list request;
 * only its success builds the payment adapter and shows the account layout. onClick sends each
 * button tap either to a type switch, which changes accountType and restyles the three type
 * buttons, or to the new-card and contact-selection screens. createGroup gathers the name, the
 * adapter's selected card, accountType and the shared contacts list into the reused
 * createGroupRequest, and on success passes the new id to openAccountDetails. The pending
 * card-list call is kept so onDestroyView can cancel it.
 */
package com.torratec.lymouser.fragment.account

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.contact.LMSelectedContactsAdapter
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.group.LMCreateGroupRequest
import com.torratec.lymouser.api.response.group.LMCreateGroupResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.payment.LMAddNewCardFragment
import com.torratec.lymouser.models.ContactModel
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration

import kotlinx.android.synthetic.main.fragment_accounts.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMAddAccountsFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Current type: 2 is family, 3 business, 4 group, as set by the three select methods. It
     * starts at 2 to match the family title that setHeader writes, and onClick compares against it
     * so a tap on the already-active type does nothing.
     */
    private var accountType = 2

    /**
     * Rebuilt from scratch on every loadPaymentCards call, so a reload replaces the cards instead
     * of adding to them.
     */
    private var paymentDataList: ArrayList<LMPaymentData>? = null
    /**
     * Held only so onDestroyView can cancel the request once the view is gone.
     */
    private var paymentListCall: Call<LMCardListResponse>? = null
    /**
     * Assigned only in loadPaymentCards, after a successful card-list response; createGroup reads
     * it, so the cards must have loaded first.
     */
    private lateinit var paymentListAdapter: LMPaymentListAdapter
    /**
     * One request object is reused across createGroup attempts; each attempt overwrites its
     * fields. paymentMethodId is set only once a card is selected.
     */
    private var createGroupRequest: LMCreateGroupRequest? = LMCreateGroupRequest()
    /**
     * The same list instance is handed to LMSelectedContactsAdapter in setupRecyclerViews, so
     * changes here show in memberList after a notify. createGroup reads it to build the member
     * numbers.
     */
    var contacts: ArrayList<ContactModel>?= arrayListOf()
    /**
     * Cleared at the start of each createGroup so numbers from an earlier attempt are not sent
     * again.
     */
    private var contactNumbers: ArrayList<String>?= arrayListOf()

    fun onAccountTypeSelected() {}

    /**
     * Reached from the addNewMembers button after onClick's tap guard; it opens contact selection
     * through the container activity.
     */
    fun onAddCreditCards() {
        (activityContext as LMContainerActivity).goToContactSelect()
    }

    /**
     * The picked contacts join the list createGroup sends and show in the member list.
     */
    fun addContacts(picked: ArrayList<ContactModel>) {
        // No duplicate check: picking the same contact twice adds it twice, and its number is then
        // sent twice.
        contacts!!.addAll(picked)
        // The adapter is attached in setupRecyclerViews, so this needs the view to exist already.
        memberList.adapter!!.notifyDataSetChanged()
    }

    fun deleteProfile() {}

    fun openAddNewCard() {
        // The card screen is added on top rather than replacing this one, so this fragment keeps
        // its state, and the back-stack entry lets Back remove the card screen.
        activityContext.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_up,
                        R.anim.slide_out_down,
                        R.anim.slide_in_up,
                        R.anim.slide_out_down
                )
                .add(R.id.fragment_container, LMAddNewCardFragment(), "addNewCard")
                .addToBackStack("addNewCard")
                .commit()
    }

    fun createGroup() {
        contactNumbers= arrayListOf()
        // An empty name stops the attempt with a toast before any request is made.
        if (null == LMUtils.getValueFromView(groupName)) {
            showToast(activityContext.resources.getString(R.string.enter_your_group_name), 4)
            return
        }
        // The selection is read from the adapter, so the user's card choice happens in the payment
        // list, not in this fragment.
        val data: LMPaymentData? = paymentListAdapter.selectedPaymentData
        if (data != null) {
            createGroupRequest!!.paymentMethodId = data.getPaymentMethodId()
        }
        // Without a selected card the attempt ends here, and nothing is sent.
        if (data == null) {
            showToast(
                activityContext.resources.getString(R.string.select_default_credit_card),
                4
            )
            return
        }
        createGroupRequest!!.sessionId = LMPreference.getSessionId(activityContext)
        createGroupRequest!!.name = LMUtils.getValueFromView(groupName)
        createGroupRequest!!.paymentType = 2
        // If contacts has been set to null, no request is sent and no message is shown.
        if (contacts != null) {
            for (contact in contacts!!) {
                // Each contact must carry a number; a null one throws here.
                contactNumbers!!.add(contact.contactNumber!!)
            }
            createGroupRequest!!.contacts = contactNumbers

            createGroupRequest!!.accountType = accountType
            // Paired with requestDidFinish in both callbacks, so the loading state ends on
            // success, error or failure.
            requestDidStart()
            val service = LMRetrofitClient.create(activityContext)
            val request = service.createUserAccount(createGroupRequest!!)
            request.enqueue(object : Callback<LMCreateGroupResponse?> {
                override fun onResponse(
                    call: Call<LMCreateGroupResponse?>,
                    response: Response<LMCreateGroupResponse?>
                ) {
                    // requestDidFinish runs first, so the loading state is cleared whatever the
                    // outcome.
                    requestDidFinish()
                    val response1 = response.body()
                    if (response1 != null) {
                        // Status 10000 is the success path; 30000 shows the message and logs out;
                        // any other status shows the server message.
                        if (10000 == response1.statusCode) {
                            LMConstants.GROUP_CREATED = true
                            showToast(response1.message, 2)
                            // Passes the server's new id together with the type that was active
                            // when the request was sent.
                            openAccountDetails(response1.data.id, accountType)
                        } else if (30000 == response1.statusCode) {
                            showToast(response1.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        } else {
                            showToast(response1.message, 1)
                        }
                    } else {
                        // A null body, which Retrofit gives for non-2xx HTTP responses, gets a
                        // generic error message.
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }

                // This call is never stored or cancelled, so unlike the card-list failure handler
                // there is no cancel check.
                override fun onFailure(call: Call<LMCreateGroupResponse?>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }
            })
        }

    }

    /**
     * memberList spacing uses margin_normal and payment_list spacing uses margin_medium.
     * payment_list gets its adapter later, in loadPaymentCards.
     */
    fun setupRecyclerViews() {
        memberList.addItemDecoration(LMVerticalSpaceItemDecoration(
            LMUtils.getDimen(
                activityContext,
                R.dimen.margin_normal
            )
        ))

        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activityContext)
        payment_list!!.layoutManager = mLayoutManager
        payment_list!!.itemAnimator = DefaultItemAnimator()
        payment_list.addItemDecoration(LMVerticalSpaceItemDecoration(
            LMUtils.getDimen(
                activityContext,
                R.dimen.margin_medium
            )
        ))

        val contactsLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activityContext)
        memberList.layoutManager = contactsLayoutManager
        // The same list instance is passed in, so addContacts only needs to call
        // notifyDataSetChanged.
        memberList.adapter = LMSelectedContactsAdapter(contacts!!)
    }

    /**
     * The three select methods share one pattern: set the type code, put the type's label in place
     * of "##" in the title, clear the name field, then give the chosen button the theme
     * background, white text and full alpha, and the other two grey, dark blue text and half
     * alpha.
     */
    fun selectBusinessAccount() {
        accountType = 3
        LMUtils.setValueToView(addAccountTitle, activityContext.resources.getString(R.string.this_is_your_profile_you_can_add_your_members)
            .replace("##", activityContext.resources.getString(R.string.business)))
        // Switching type clears any name the user has typed.
        LMUtils.setValueToView(groupName, "")
        var background: Drawable = LMUtils.getDrawable(activityContext, R.drawable.button_solid_theme)
        styleAccountButton(businessAccount, background, LMUtils.getColor(activityContext, R.color.white), 1f)

        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(familyAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(groupAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        // An empty hook, called after each type switch.
        onAccountTypeSelected()
    }

    fun selectFamilyAccount() {
        accountType = 2
        LMUtils.setValueToView(addAccountTitle, activityContext.resources.getString(R.string.this_is_your_profile_you_can_add_your_members)
            .replace("##", activityContext.resources.getString(R.string.family)))
        LMUtils.setValueToView(groupName, "")
        var background: Drawable = LMUtils.getDrawable(activityContext, R.drawable.button_solid_theme)
        styleAccountButton(familyAccount, background, LMUtils.getColor(activityContext, R.color.white), 1f)

        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(businessAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(groupAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        onAccountTypeSelected()
    }

    fun selectGroupAccount() {
        accountType = 4
        LMUtils.setValueToView(addAccountTitle, activityContext.resources.getString(R.string.this_is_your_profile_you_can_add_your_members)
            .replace("##", activityContext.resources.getString(R.string.group)))
        LMUtils.setValueToView(groupName, "")
        var background: Drawable = LMUtils.getDrawable(activityContext, R.drawable.button_solid_theme)
        styleAccountButton(groupAccount, background, LMUtils.getColor(activityContext, R.color.white), 1f)

        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(familyAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey)
        styleAccountButton(businessAccount, background, LMUtils.getColor(activityContext, R.color.dark_blue), 0.5f)
        onAccountTypeSelected()
    }

    /**
     * All seven buttons route to onClick, which tells them apart by view id.
     */
    fun setClickListeners() {
        familyAccount.setOnClickListener(this)
        businessAccount.setOnClickListener(this)
        groupAccount.setOnClickListener(this)
        addCreditCards.setOnClickListener(this)
        addNewMembers.setOnClickListener(this)
        createGroup.setOnClickListener(this)
        deleteProfile.setOnClickListener(this)
    }

    /**
     * With two cards, for example, the list holds two LMPaymentData items, each with its card's id
     * as paymentMethodId. A null or empty list leaves the adapter empty and does not change the
     * card-added preference.
     */
    fun loadPaymentCards(cardListData: List<LMCardListResponse.Data>?) {
        paymentDataList = arrayListOf()
        if (cardListData != null && cardListData.isNotEmpty()) {
            LMPreference.setIsCardAdded(activityContext, true)
            for (cardData in cardListData) {
                paymentDataList!!.add(LMPaymentData().apply {
                    card = cardData.responseData
                    paymentMethodId = cardData.id
                })
            }
        }
        paymentListAdapter = LMPaymentListAdapter(activityContext, paymentDataList!!, true, null, true)
        payment_list!!.adapter = paymentListAdapter
        // The account layout becomes visible only here, so it stays hidden until the card list has
        // loaded.
        accountLayout.visibility = View.VISIBLE
    }

    fun getPaymentList() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val service = LMRetrofitClient.create(activityContext)
        val apiCall = service.getPaymentMethods(request)
        // Stored before enqueue so that a cancel from onDestroyView can reach this call.
        paymentListCall = apiCall
        apiCall.enqueue(object : Callback<LMCardListResponse?> {
            override fun onResponse(call: Call<LMCardListResponse?>, response: Response<LMCardListResponse?>) {
                requestDidFinish()
                val response1 = response.body()
                if (response1 != null) {
                    when (response1.statusCode) {
                        10000 -> loadPaymentCards(response1.data)
                        30000 -> {
                            showToast(response1.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> showToast(
                            activityContext.resources.getString(R.string.oops),
                            response1.message!!, 1
                        )
                    }
                } else {
                    showToast(
                        activityContext.resources.getString(R.string.oops),
                        activityContext.resources.getString(R.string.error_api_message),
                        1
                    )
                }
            }

            override fun onFailure(call: Call<LMCardListResponse?>, t: Throwable) {
                requestDidFinish()
                // A cancelled call, as from onDestroyView, ends silently, after the loading state
                // has already been cleared.
                if (call.isCanceled) return
                showToast(
                    activityContext.resources.getString(R.string.oops),
                    t.localizedMessage, 1
                )
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accounts, container, false)
    }

    /**
     * Lists and listeners are set up before the request starts, so payment_list already has its
     * layout manager when loadPaymentCards attaches the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViews()
        setClickListeners()
        getPaymentList()
    }

    /**
     * Writes the family title, which matches the starting accountType of 2.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.add_profile))
        LMUtils.setValueToView(addAccountTitle,
            activityContext.resources.getString(R.string.this_is_your_profile_you_can_add_your_members)
            .replace("##", activityContext.resources.getString(R.string.family))) }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.familyAccount -> {
                if (2 != accountType) {
                    selectFamilyAccount()
                }
            }
            R.id.businessAccount -> {
                if (3 != accountType) {
                    selectBusinessAccount()
                }
            }
            R.id.groupAccount -> {
                if (4 != accountType) {
                    selectGroupAccount()
                }
            }
            // The button is disabled, and ViewEnableRunnable enables it again 600 ms later, so
            // quick repeat taps cannot open contact selection twice.
            R.id.addNewMembers -> {
                // Ignore further taps until the view is re-enabled
                v.isEnabled = false
                v.postDelayed(ViewEnableRunnable(v), 600)
                onAddCreditCards()
            }
            // This button opens the new-card screen, while addNewMembers above goes to
            // onAddCreditCards.
            R.id.addCreditCards -> openAddNewCard()
            R.id.createGroup -> createGroup()
            R.id.deleteProfile -> deleteProfile()
        }
    }

    /**
     * The accountType parameter hides the field; createGroup passes the field's current value. The
     * container is asked to pop a fragment before the details screen is added with GROUP_ID and
     * GROUP_TYPE arguments.
     */
    fun openAccountDetails(id: String?, accountType: Int) {
        (activityContext as LMContainerActivity).popFragment()
        val fragment = LMAccountDetailsFragment()
        val bundle = Bundle()
        bundle.putString("GROUP_ID", id)
        bundle.putInt("GROUP_TYPE", accountType)
        fragment.arguments = bundle
        activityContext.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_up,
                        R.anim.slide_out_down,
                        R.anim.slide_in_up,
                        R.anim.slide_out_down
                )
                .add(R.id.fragment_container, fragment, "accountDetailsFragment")
                .addToBackStack("accountDetailsFragment")
                .commit()
    }

    /**
     * Text color, background and alpha together mark a type button as active (white, full alpha)
     * or inactive (dark blue, half alpha).
     */
    fun styleAccountButton(
        view: TextView,
        drawable: Drawable,
        color: Int,
        alphaValue: Float
    ) {
        view.setTextColor(color)
        view.background = drawable
        view.alpha = alphaValue
    }

    override fun onDestroyView() {
        // Only the card-list call is cancelled here, before super; a createGroup request that is
        // still in flight is not.
        paymentListCall?.cancel()
        super.onDestroyView()
    }
}
