/*
 * Loads the signed-in user's saved payment cards from the server, shows them in a RecyclerView and
 * handles adding, editing, deleting and expired cards. Once the view exists, initViews starts
 * getPaymentList, and a successful response reaches showCardList, which builds the card adapter
 * and registers this fragment as its listener. Row actions come back through deleteCard, editCard
 * and cardExpired. Deleting asks for confirmation before removeCard disables the card on the
 * server and drops its row. Adding and editing both push LMAddNewCardFragment over
 * fragment_container with a back stack entry, so pressing back returns to this list.
 */
package com.torratec.lymouser.fragment.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.payment.LMCreditCardListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.dialogs.LMDialogOkCancel
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as the click listener for the add button and as the card adapter's listener, so every row
 * action comes back into this fragment's methods.
 */
class LMPaymentMethodFragment : LMBaseFragment(), View.OnClickListener,
    LMCreditCardListAdapter.CreditCardListener {


    /**
     * Read from the "payment" argument in onCreate; the safe cast leaves it null when that
     * argument is missing or has another type.
     */
    internal var payment: LMGroup.Payment? = null
    /**
     * Stays null until a non-empty card list arrives, which is why removeCard checks it before
     * touching any rows.
     */
    private var creditCardListAdapter: LMCreditCardListAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_list, container, false)
    }

    /**
     * initViews and setupAddButton both call requireView, so they can only run here, after
     * onCreateView has returned the inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupAddButton()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            arguments!!.getBoolean("IS_FROM_GROUP", false)
            payment = arguments!!.getSerializable("payment") as? LMGroup.Payment
        }

    }

    internal fun initViews()
    {
        // The fetch is enqueued before the RecyclerView is set up. This works because Retrofit
        // delivers the callback later on the main thread, after this method has finished setting
        // the layout manager and decoration.
        getPaymentList()
        setupListPlaceholder()

        val manager = LinearLayoutManager(activityContext)
        requireView().findViewById<RecyclerView>(R.id.payment_list).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.payment_list).itemAnimator = DefaultItemAnimator()
        // Adds row spacing taken from the margin_medium dimension.
        requireView().findViewById<RecyclerView>(R.id.payment_list).addItemDecoration(
            LMVerticalSpaceItemDecoration(
                LMUtils.getDimen(
                    activityContext,
                    R.dimen.margin_medium
                )
            )
        )
    }

    /**
     * Casts the host to LMContainerActivity, so this fragment must live in that activity or the
     * cast throws ClassCastException; the logout branches rely on the same cast.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(
            activityContext.resources.getString(
                R.string.menu_my_credit_cards
            )
        )
    }


    /**
     * A null list changes nothing. An empty list shows top_layout but attaches no adapter and
     * leaves the card flag as it was. A non-empty list sets the flag, installs a new adapter and
     * shows top_layout.
     */
    fun showCardList(data: List<LMCardListResponse.Data>?) {
        // The response may arrive after the view has been destroyed; returning here keeps
        // requireView from throwing IllegalStateException.
        if (view == null) return
        val list: ArrayList<LMCardListResponse.Data> = ArrayList()
        if (data != null) {
            if (data.isNotEmpty()) {
                // Stores in preferences that at least one card exists.
                LMPreference.setIsCardAdded(activityContext, true)
                creditCardListAdapter = LMCreditCardListAdapter(activityContext, data as ArrayList<LMCardListResponse.Data>)
                creditCardListAdapter!!.setListener(this)
                requireView().findViewById<RecyclerView>(R.id.payment_list).adapter = creditCardListAdapter
            }
            requireView().findViewById<LinearLayout>(R.id.top_layout).visibility = View.VISIBLE
        }
    }


    fun setupListPlaceholder() {
    }


    fun setupAddButton() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.payment_method_add)
            .setOnClickListener(this)
    }

    /**
     * The add button is the only view registered with this listener, so every other id does
     * nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {

            R.id.payment_method_add -> {
                onAddCardClicked()
            }
            else -> {
            }
        }
    }

    fun onAddCardClicked() {
        showAddCardFragment()
    }

    /**
     * Uses add rather than replace, so this list stays underneath. The new screen slides up on
     * entry and slides down when popped.
     */
    fun showAddCardFragment() {
        val fragmentManager: FragmentManager = activityContext.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.setCustomAnimations(
            R.anim.slide_in_up, R.anim.slide_out_down,
            R.anim.slide_in_up, R.anim.slide_out_down
        )

        // Adds a back stack entry named "addNewCard" so that pressing back removes the card screen
        // and shows this list again.
        transaction.add(R.id.fragment_container, LMAddNewCardFragment(), "addNewCard")
            .addToBackStack("addNewCard")
            .commit()
    }


    fun getPaymentList() {

        // Clears the global card-added flag each time the list is fetched.
        LMConstants.CARD_ADDED = false

        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)

        // Every path through the callback calls requestDidFinish first, which pairs with this
        // start.
        requestDidStart()

        LMRetrofitClient.create(activityContext)
            .getPaymentMethods(request)
            .enqueue(object : Callback<LMCardListResponse> {
                // Runs on network or conversion failures and shows the throwable's localized
                // message.
                override fun onFailure(call: Call<LMCardListResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(
                        activityContext.resources.getString(R.string.oops),
                        t.localizedMessage,
                        Toast.LENGTH_LONG
                    )
                }

                override fun onResponse(
                    call: Call<LMCardListResponse>,
                    response: Response<LMCardListResponse>
                ) {
                    requestDidFinish()

                    val myPaymentListResponse = response.body()
                    if (myPaymentListResponse != null) {
                        // The status code picks the branch: 10000 shows the cards, 30000 logs out
                        // through the container activity and then shows the server message, and
                        // any other code only shows the message.
                        if (10000 == myPaymentListResponse.statusCode) {
                            showCardList(myPaymentListResponse.data)
                        } else if (30000 == myPaymentListResponse.statusCode) {
                            (activityContext as LMContainerActivity).logout()
                            showToast(
                                activityContext.resources.getString(R.string.oops),
                                myPaymentListResponse.message!!,
                                Toast.LENGTH_LONG
                            )

                        } else {
                            showToast(
                                activityContext.resources.getString(R.string.oops),
                                myPaymentListResponse.message!!,
                                Toast.LENGTH_LONG
                            )
                        }

                    } else {
                        // Runs when the body is null, as Retrofit leaves it for unsuccessful HTTP
                        // statuses, and shows the generic error_api_message text.
                        showToast(
                            activityContext.resources.getString(R.string.oops),
                            activityContext.resources.getString(R.string.error_api_message),
                            Toast.LENGTH_LONG
                        )
                    }
                }

            })
    }

    /**
     * Builds the prompt by replacing "##" in delete_card_message with the card summary. For
     * example, a summary "Visa 1234" turns "Delete ##?" into "Delete Visa 1234?".
     */
    override fun deleteCard(position: Int, paymentData: LMCardListResponse.Data) {

        val dialog = LMDialogOkCancel()
        val args = Bundle()
        args.putString("MESSAGE", getString(R.string.delete_card_message).replace("##", paymentData.responseData!!.cardSummary.toString()))
        args.putString("OK_BUTTON_TEXT", getString(R.string.confirm))
        args.putString("CANCEL_BUTTON_TEXT", getString(R.string.cancel))
        dialog.arguments = args

        // Nothing is deleted until onOk runs; each button dismisses the dialog itself.
        dialog.dialogListener = object : LMDialogOkCancel.DialogListener {
                override fun onOk() {
                    removeCard(position, paymentData)
                    dialog.dismiss()
                }

                override fun onCancel() {
                    dialog.dismiss()
                }
            }
        dialog.show(activityContext.supportFragmentManager, "LMDialogOkCancel")

    }

    /**
     * Several expired cards can each call this. Because of the visibility check, only the first
     * one's summary, put in place of "###", appears in the banner.
     */
    override fun cardExpired(paymentData: LMCardListResponse.Data) {
        if (requireView().findViewById<LinearLayout>(R.id.creditCardExpiredMessageLayout).visibility != View.VISIBLE) {

            val message =
                activityContext.resources.getString(R.string.credit_card_expired_message)
            LMUtils.setValueToView(
                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.creditCardExpiredMessage),
                message.replace("###", paymentData.responseData!!.cardSummary.toString())
            )
            requireView().findViewById<LinearLayout>(R.id.creditCardExpiredMessageLayout).visibility =
                View.VISIBLE
        }
    }


    /**
     * Uses the same transaction as showAddCardFragment, but passes the existing card under
     * "PAYMENT_DATA" so the card screen opens with that card.
     */
    override fun editCard(position: Int, paymentData: LMCardListResponse.Data) {
        val mFragment = LMAddNewCardFragment()
        val args = Bundle()
        args.putSerializable("PAYMENT_DATA", paymentData)
        mFragment.arguments = args

        val fragmentManager: FragmentManager = activityContext.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.setCustomAnimations(
            R.anim.slide_in_up, R.anim.slide_out_down,
            R.anim.slide_in_up, R.anim.slide_out_down
        )

        transaction.add(R.id.fragment_container, mFragment, "addNewCard")
            .addToBackStack("addNewCard")
            .commit()
    }

    /**
     * The server finds the card by providerReference; position is used only to drop the local row
     * afterwards.
     */
    fun removeCard( position: Int, data: LMCardListResponse.Data) {

        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.providerReference = data.providerReference

        // Each callback path ends this request with requestDidFinish before it handles the result.
        requestDidStart()

        LMRetrofitClient.create(activityContext).disableCard(request)
            .enqueue(object : Callback<LMBaseResponse> {
                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(
                        t.localizedMessage, Toast.LENGTH_LONG
                    )
                }

                override fun onResponse(
                    call: Call<LMBaseResponse>,
                    response: Response<LMBaseResponse>,
                ) {
                    requestDidFinish()
                    val removeCardResponse = response.body()
                    if (removeCardResponse != null) {
                        // Status codes are handled as in getPaymentList: 10000 means success,
                        // 30000 forces logout, and anything else shows the server message.
                        if (10000 == removeCardResponse.statusCode) {

                            showToast(removeCardResponse.message!!, 2)
                            // If no adapter exists, the card is still disabled on the server, but
                            // no row is removed and the deleted toast is not shown.
                            if (creditCardListAdapter != null) {
                                creditCardListAdapter?.remove(position)
                                val cardDeletedRes =
                                    activityContext.resources.getString(R.string.credit_card_deleted_toast)
                                showToast(cardDeletedRes, Toast.LENGTH_LONG)
                            }
                        } else if (30000
                            == removeCardResponse.statusCode
                        ) {
                            (activityContext as LMContainerActivity).logout()
                            showToast(removeCardResponse.message!!, Toast.LENGTH_LONG)
                        } else {
                            showToast(removeCardResponse.message!!, Toast.LENGTH_LONG)
                        }
                    } else {
                        // Runs when the body is null and shows only the generic API error string.
                        showToast(
                            activityContext.resources.getString(R.string.error_api_message),
                            Toast.LENGTH_LONG
                        )
                    }
                }
            })
    }
}
