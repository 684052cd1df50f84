/*
 * Lets the user choose credit card or cash as a new payment method, then either opens the card
 * form or asks the server to enable cash. onCreate reads the account id, account type and member
 * flag from the arguments. After the view exists, the two radio rows and the save button are
 * wired. Each radio click stores the row's view id, swaps the radio images, enables save and
 * relabels it, and the save click branches on that stored id. The cash path sends an enable
 * request and, by the returned status code, closes the screen, logs out or only shows the message.
 */
package com.torratec.lymouser.fragment.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.group.LMUserEnableCashRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMAddPaymentMethodTypeFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Holds the view id of the last clicked radio row; -1 matches neither row id, so a save click
     * before any selection does nothing.
     */
    private var selectedId: Int = -1
    /**
     * Sent as the account id in the cash request and filled from the arguments in onCreate.
     */
    private var groupId:String= ""
    private var accountType:Int = 0
    /**
     * When true the credit card row is hidden, leaving cash as the only choice.
     */
    private var isFromMember:Boolean = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_payment_method_type, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both setup steps call requireView, so they must run here and not in onCreate, where no
        // view exists yet.
        setupRadioListeners()
        setupSaveListener()
    }

    private fun setupRadioListeners() {

        if(isFromMember){
            requireView().findViewById<LinearLayout>(R.id.radioCreditCard).visibility = View.GONE
        }

        // The row's own view id is stored, which is why onClick compares selectedId with
        // R.id.radioCreditCard and R.id.radioCash.
        requireView().findViewById<LinearLayout>(R.id.radioCreditCard).setOnClickListener {
            selectedId = it.id
            (requireView().findViewById<ImageView>(R.id.radioCreditCardImage)).setImageResource(R.drawable.radio_on)
            (requireView().findViewById<ImageView>(R.id.radioCashImage)).setImageResource(R.drawable.radio_off)
            setSaveEnabled(true)

            // The button reads as add credit card because this choice opens the card form rather
            // than saving directly.
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave).setText(
                activityContext.resources.getString(
                    R.string.add_credit_card
                )
            )        }

        requireView().findViewById<LinearLayout>(R.id.radioCash).setOnClickListener {
            selectedId = it.id
            (requireView().findViewById<ImageView>(R.id.radioCreditCardImage)).setImageResource(R.drawable.radio_off)
            (requireView().findViewById<ImageView>(R.id.radioCashImage)).setImageResource(R.drawable.radio_on)
            setSaveEnabled(true)

            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave).setText(
                activityContext.resources.getString(
                    R.string.save
                )
            )        }
    }


    private fun setupSaveListener() {

        // The fragment is the listener, so onClick identifies the save button by its view id.
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave).setOnClickListener(
            this
        )
    }


    /**
     * Dims to half opacity as well as disabling, so the disabled state is visible.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        if (enabled) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave)
                .alpha = 1.0f
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave)
                .isEnabled = true
        } else {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave)
                .alpha = 0.5f
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.paymentTypeSave)
                .isEnabled = false
        }
    }


    override fun onClick(v: View?) {
        // Only the save button is registered with this listener here, so only the paymentTypeSave
        // branch is reached.
        when (v!!.id) {
            R.id.paymentTypeSave -> {
                // Act on whichever payment type radio was last selected
                when (selectedId) {
                    R.id.radioCreditCard -> {
                        openAddNewCard()
                    }
                    R.id.radioCash -> {

                        enableCashPayment()

                    }
                }
            }
        }
    }

    private fun enableCashPayment() {
        val request = LMUserEnableCashRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.accountId = groupId
        request.accountType = accountType
        // Set to 1, so this screen only ever asks to turn cash on.
        request.isUserEnableCash = 1

        // Both callbacks below call requestDidFinish, so the finish step runs whether the call
        // fails or returns.
        requestDidStart()
        LMRetrofitClient.create(activityContext).memberEnableDisableCash(request).enqueue(object :
            Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {

                showToast(t.localizedMessage, 1)

                requestDidFinish()
            }

            override fun onResponse(
                call: Call<LMBaseResponse>,
                response: Response<LMBaseResponse>
            ) {
                requestDidFinish()
                // Retrofit leaves body null for non-2xx responses, which then fall through to the
                // generic error message.
                val baseResponse = response.body()

                if (baseResponse != null) {
                    when (baseResponse.statusCode){
                        10000 ->{
                            showToast(baseResponse.message!!, 2)
                            // The shared flag is set before the screen is popped.
                            LMConstants.USER_CASH_ENABLED = true
                            (activityContext as LMContainerActivity).popFragment()

                        }
                        30000 ->{
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            showToast(baseResponse.message!!, 1)
                        }
                    }
                } else {
                    showToast(
                        activityContext.resources.getString(
                            R.string.error_api_message
                        ), 1
                    )
                }
            }
        })
    }

    private fun openAddNewCard() {
        val addNewFragment = LMAddNewCardFragment()
        val fragmentManager = activityContext.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_up,
            R.anim.slide_out_down,
            R.anim.slide_in_up,
            R.anim.slide_out_down
        )
        // The card form is added over this fragment, not replacing it, and pushed under
        // addNewCard, so back returns here with the selection still shown.
        transaction.add(R.id.fragment_container, addNewFragment, "addNewCard").addToBackStack(
            "addNewCard"
        ).commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A caller must pass values under exactly these keys, including acountType and
        // IS_FROM_MEBER as spelled, or the defaults apply.
        groupId = arguments!!.getString(LMConstants.GROUP_ID, null)
        accountType = arguments!!.getInt("acountType", 0)
        isFromMember = arguments!!.getBoolean("IS_FROM_MEBER", false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Sets the header title; like popFragment and logout, it casts activityContext and so needs an
     * LMContainerActivity host.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(
            activityContext.resources.getString(R.string.add_new_payment_method)
        )
    }

}
