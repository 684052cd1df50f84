/*
 * Shows a card form that either registers a new payment card or changes the expiry of a stored
 * one, picking the mode from a serialized "PAYMENT_DATA" argument. onCreate keeps that argument in
 * savedPaymentData, and onViewCreated then runs initViews, which fills and locks the form through
 * populateExistingCard when the data exists, before attaching click listeners. The save button
 * goes through saveCard to either updateCard, which checks expiry and CVV and sends an edit
 * request, or validateAndAddCard, which checks every field, encrypts the card with Adyen
 * client-side encryption and hands the result to submitCardDetails. Both network paths wrap the
 * call in requestDidStart and requestDidFinish. On status 10000 they set flags in LMConstants,
 * refresh the stored active account and pop the fragment. A card.io scan started with request code
 * 1234 returns in onActivityResult and prefills the fields.
 */
package com.torratec.lymouser.fragment.payment

import adyen.com.adyencse.encrypter.exception.EncrypterException
import adyen.com.adyencse.pojo.Card
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.payment.LMAddCardRequest
import com.torratec.lymouser.api.request.payment.LMEditCardRequest
import com.torratec.lymouser.api.response.LMUserAccountResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.api.response.payment.LMCreditCardAddResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.creidtcard.LMCreditCardTypeEnum
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.LMCreditCardEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditTextPhone
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import java.util.Calendar
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Add as well as edit card
 *
 */
class LMAddNewCardFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Payment data of the saved card that is being edited
     */
    var savedPaymentData: Any? = null


    /**
     * This is used as flag to check we are editing a card or we are adding a new card
     */
    var isEditMode = false

    /**
     * Sets The header name as add new card or edit card
     */
    fun setHeader() {

        // The title follows isEditMode, which only populateExistingCard sets to true, so the
        // header matches the mode only when this runs after initViews.
        if (isEditMode) {
            (activityContext as LMContainerActivity).setHeaderName(
                activityContext.resources.getString(
                    R.string.edit_payment_method
                )
            )
        } else {
            (activityContext as LMContainerActivity).setHeaderName(
                activityContext.resources.getString(
                    R.string.add_credit_card
                )
            )
        }

    }

    /**
     * Edit existing card details
     */
    fun updateCard() {

        // Each of these is assigned once in one of the two branches below, so both can stay val.
        val month: Int
        val year: Int


        // expiry date
        val expiry = requireView().findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.expiry)
        val expiryVal = expiry.text.toString()
        // The current four-digit year, compared against a year built as "20" plus the two digits
        // typed.
        val m = Calendar.getInstance().get(Calendar.YEAR)
        val isValidName: Boolean
        val exp: String

        // Removing the slash makes "MM/YY" and "MMYY" both give four digits, for example "07/27"
        // becomes "0727", which gives month 7 and year 2027.
        exp = expiryVal.replace("/", "")
        if (exp.length == 4) {
            month = Integer.parseInt(exp.substring(0, 2))
            year = Integer.parseInt("20" + exp.substring(2, 4))
        } else {
            // -1 marks an unusable entry. A short entry stops at the length check below. A longer
            // one such as "12345" passes that check but fails isValidExpiry, because -1 is outside
            // 1..12.
            month = -1
            year = -1
        }

        // With fewer than four digits the user gets the enter_card_expiry toast, the field is
        // marked invalid and focused, and the method returns before any request is built.
        if (exp.length < 4) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_card_expiry),
                4
            )

            val expiryStatus =
                requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                false,
                activityContext.resources.getString(R.string.enter_card_expiry)
            )
            expiry.requestFocus()
            return
        } else {
            // This only marks the length check as passed. The range check below can still switch
            // the same status icon back to invalid.
            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                true,
                activityContext.resources.getString(R.string.enter_card_expiry)
            )
        }
        // For example, in June 2025 "05/25" is rejected and "06/25" is accepted, because the month
        // must be at or after the current month when the year is the current year.
        isValidName = isValidExpiry(month, year, m)
        if (isValidName) {
            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                true,
                activityContext.resources.getString(R.string.enter_validity)
            )
        } else {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_validity),
                4
            )

            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                false,
                activityContext.resources.getString(R.string.enter_validity)
            )

            expiry.requestFocus()
            return
        }

        // cvv
        val cvv = requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.cvv)
        val cvvText = LMUtils.getValueFromView(cvv)
        // In edit mode the minimum is always three characters, and the card type is not consulted.
        // The request built below carries only the session id, the expiry and the payment method
        // id.
        if (cvvText == null || cvvText.length < 3) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_cvv),
                4
            )

            val cvvStatus = requireView().findViewById<ImageView>(R.id.status_cvv)
            LMUtils.setValidationStatus(
                cvv,
                cvvStatus,
                false,
                activityContext.resources.getString(R.string.enter_cvv)
            )

            cvv.requestFocus()
            return
        } else {
            val cvvStatus = requireView().findViewById<ImageView>(R.id.status_cvv)
            LMUtils.setValidationStatus(
                cvv,
                cvvStatus,
                true,
                activityContext.resources.getString(R.string.enter_cvv)
            )
        }

        //request

        val request = LMEditCardRequest()
        // The session id read from preferences identifies the user to the edit endpoint.
        request.sessionId = LMPreference.getSessionId(activityContext)

        // Pads the month to two characters, so 7 gives "07" and 11 gives "11".
        if (month < 10) {
            request.expiryMonth = "0$month"
        } else {
            request.expiryMonth = "" + month
        }

        // The year is sent in four-digit form, for example "2027".
        request.expiryYear = year.toString()

        // The stored data can have either of two types. Each type keeps the method id under a
        // different field. If it is neither type, paymentMethodId is left unset.
        if (savedPaymentData is LMPaymentData) {
            request.paymentMethodId = (savedPaymentData as LMPaymentData).paymentMethodId
        } else if (savedPaymentData is LMCardListResponse.Data) {
            request.paymentMethodId = (savedPaymentData as LMCardListResponse.Data).id
        }

        // Starts the progress state. Both callbacks below call requestDidFinish first, so it is
        // always ended.
        this.requestDidStart()
        LMRetrofitClient.create(activityContext).editCard(request).enqueue(object :
            Callback<LMCreditCardAddResponse> {
            override fun onResponse(
                call: Call<LMCreditCardAddResponse?>,
                response: Response<LMCreditCardAddResponse?>
            ) {
                requestDidFinish()
                // A null body, such as from an unsuccessful HTTP response, falls through to the
                // generic error toast.
                val byId = response.body()

                if (byId != null) {

                    when (byId.statusCode) {
                        // On 10000 it raises the shared CARD_ADDED flag and starts the account
                        // refresh without waiting for it, then shows the server message and pops
                        // back.
                        10000 -> {
                            LMConstants.CARD_ADDED = true
                            refreshUserAccount()
                            showToast(activityContext.resources.getString(R.string.success), byId.message!!, 2)
                            (activityContext as LMContainerActivity).popFragment()
                        }
                        // On 30000 it shows the server message under the success title and then
                        // logs the user out.
                        30000 -> {
                            showToast(activityContext.resources.getString(R.string.success), byId.message!!, 2)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> {
                            // Any other status code shows the server message under the oops title
                            // and keeps the form open, so the user can retry.
                            showToast(activityContext.resources.getString(R.string.oops), byId.message!!, 1)
                        }

                    }

                } else {
                    showToast(
                        activityContext.resources.getString(R.string.oops),
                        activityContext.resources.getString(R.string.error_api_message),
                        1
                    )
                }
            }

            // Transport failures end the progress state and show the throwable's localized
            // message.
            override fun onFailure(call: Call<LMCreditCardAddResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(
                    activityContext.resources.getString(R.string.oops),
                    t.localizedMessage, 1
                )
            }
        })

    }

    /**
     * Refreshes the user account and stores the latest active account
     */
    fun refreshUserAccount() {
        // The account request carries nothing but the session id.
        val enableRequest = LMBaseRequest()
        enableRequest.sessionId = LMPreference.getSessionId(activityContext)
        LMRetrofitClient.create(activityContext).getUserAccounts(enableRequest)
            .enqueue(object : Callback<LMUserAccountResponse> {
                override fun onResponse(
                    call: Call<LMUserAccountResponse?>,
                    response: Response<LMUserAccountResponse?>
                ) {
                    // The stored account is replaced only when the status is 10000 and data is
                    // present. Every other outcome leaves the previous value in preferences.
                    val enableResponse = response.body()
                    if (enableResponse != null) {
                        if (enableResponse.statusCode == 10000) {
                            enableResponse.data?.let {


                                // The active account is stored in preferences as a JSON string of
                                // LMGroup.
                                val stringVal = Gson().toJson(
                                    it.activeAccount,
                                    LMGroup::class.java
                                )


                                LMPreference.setActiveAccount(
                                    activityContext,
                                    stringVal
                                )
                            }
                        }
                    }
                }

                // A failed refresh is only logged, and the stored active account stays as it was.
                override fun onFailure(call: Call<LMUserAccountResponse?>, t: Throwable) {
                    LMLog.log("'", "")
                }
            })
    }


    /**
     * Save card button action
     */
    fun saveCard() {
        // isEditMode decides the path, so the form is submitted as an edit only after
        // populateExistingCard has run.
        if (isEditMode) {
            updateCard()
        } else {
            validateAndAddCard()
        }
    }

    /**
     * adding a new card
     */
    fun validateAndAddCard() {
        val m: Int
        val month: Int
        val year: Int

        // expiry date
        val expiry = requireView().findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.expiry)
        val expiryVal = expiry.text.toString()
        // The current four-digit year, used as the lower bound for the expiry year.
        m = Calendar.getInstance().get(Calendar.YEAR)

        val exp: String
        exp = expiryVal.replace("/", "")
        if (exp.length == 4) {
            month = Integer.parseInt(exp.substring(0, 2))
            year = Integer.parseInt("20" + exp.substring(2, 4))
        } else {
            month = -1
            year = -1
        }

        // card number
        val cardNumber =
            requireView().findViewById<LMCreditCardEditText>(R.id.card_number)
        // Add mode checks fields in a fixed order: number, name, expiry length, expiry range, then
        // CVV. The first failure returns, so only one toast appears per tap.
        val cardNumberVal = cardNumber.creditCardNumber
        if (cardNumberVal == null || cardNumberVal.isEmpty()) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_card_number),
                4
            )

            val cardNumberStatus =
                requireView().findViewById<ImageView>(R.id.status_card_number)
            LMUtils.setValidationStatus(
                cardNumber,
                cardNumberStatus,
                false,
                activityContext.resources.getString(R.string.enter_card_number)
            )

            cardNumber.requestFocus()
            return
        } else {

            val cardNumberStatus =
                requireView().findViewById<ImageView>(R.id.status_card_number)
            LMUtils.setValidationStatus(
                cardNumber,
                cardNumberStatus,
                true,
                activityContext.resources.getString(R.string.enter_card_number)
            )
        }

        // name on card
        val cardName =
            requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.name_on_card)
        // The name check rejects only a null result from LMUtils.getValueFromView.
        val cardNameText = LMUtils.getValueFromView(cardName)

        if (cardNameText == null) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_card_name),
                4
            )

            val cvvStatus =
                requireView().findViewById<ImageView>(R.id.status_name_on_card)
            LMUtils.setValidationStatus(
                cardName,
                cvvStatus,
                false,
                activityContext.resources.getString(R.string.enter_card_name)
            )

            cardName.requestFocus()
            return
        } else {

            val cvvStatus =
                requireView().findViewById<ImageView>(R.id.status_name_on_card)
            LMUtils.setValidationStatus(
                cardName,
                cvvStatus,
                true,
                activityContext.resources.getString(R.string.enter_card_name)
            )
        }


        // The expiry was parsed before the number and name checks, but it is only judged here,
        // after they pass.
        if (exp.length < 4) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_card_expiry),
                4
            )

            val expiryStatus =
                requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                false,
                activityContext.resources.getString(R.string.enter_card_expiry), true
            )

            expiry.requestFocus()
            return
        } else {
            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                true,
                activityContext.resources.getString(R.string.enter_card_expiry), true
            )
        }


        // The same range rule as in updateCard applies: a month from 1 to 12, not earlier than the
        // current month.
        val isValidName = isValidExpiry(month, year, m)
        if (isValidName) {
            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                true,
                activityContext.resources.getString(R.string.enter_validity)
            )
        } else {

            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_validity),
                4
            )

            val expiryStatus = requireView().findViewById<ImageView>(R.id.status_expiry)
            LMUtils.setValidationStatus(
                expiry,
                expiryStatus,
                false,
                activityContext.resources.getString(R.string.enter_validity)
            )

            expiry.requestFocus()
            return
        }

        // American Express cards need a four-character CVV and all other types need three. The
        // type is matched case-insensitively against the enum's cartType.
        var cvvLength = 3
        val isAmex = LMCreditCardTypeEnum.AMERICAN_EXPRESS.cartType.equals(
            cardNumber.typeOfSelectedCreditCard.toString(),
            ignoreCase = true
        )
        if (isAmex) {
            cvvLength = 4
        }

        // cvv
        val cvv = requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.cvv)
        val cvvText = LMUtils.getValueFromView(cvv)
        // For example, "123" fails for an Amex card but passes for other types. Only the minimum
        // is checked here, and the maximum comes from the filter set in initViews.
        if (cvvText == null || cvvText.length < cvvLength) {
            LMUtils.showToastOnTop(
                activityContext,
                activityContext.resources.getString(R.string.enter_cvv),
                4
            )

            val cvvStatus = requireView().findViewById<ImageView>(R.id.status_cvv)
            LMUtils.setValidationStatus(
                cvv,
                cvvStatus,
                false,
                activityContext.resources.getString(R.string.enter_cvv)
            )

            cvv.requestFocus()
            return
        } else {
            val cvvStatus = requireView().findViewById<ImageView>(R.id.status_cvv)
            LMUtils.setValidationStatus(
                cvv,
                cvvStatus,
                true,
                activityContext.resources.getString(R.string.enter_cvv)
            )
        }


        // The card is built from the current field values, which are read again here rather than
        // reused from the checks above.
        val builder = Card.Builder()
        builder.setNumber(cardNumber.creditCardNumber)
        builder.setHolderName(LMUtils.getValueFromView(cardName))
        builder.setCvc(LMUtils.getValueFromView(cvv))

        // Same two-character month padding as the edit request, for example 3 becomes "03".
        if (month < 10) {
            builder.setExpiryMonth("0$month")
        } else {
            builder.setExpiryMonth("" + month)
        }


        builder.setExpiryYear("" + year)
        // Stamps the card with the current time, which is serialized together with the card data.
        builder.setGenerationTime(Date())
        val card = builder.build()
        // If encryption fails, the exception is printed. Nothing is submitted and the user
        // sees an error message.
        try {
            // encrypt the card details with the Adyen client-side encryption public key
            val serializedCard =
                card.serialize(LMAPIConstants.ADYEN_CSE_PUBLIC_KEY)

            // Only the encrypted string leaves this method. It is not reached when serialize
            // throws.
            submitCardDetails(serializedCard)
            LMLog.logError("AddNewCard", "saveCard")
        } catch (e: EncrypterException) {
            e.printStackTrace()
            showToast(
                activityContext.resources.getString(R.string.oops),
                activityContext.resources.getString(R.string.error_api_message),
                1
            )
        }

    }

    /**
     * Scan a card number using card IO
     */
    fun startCardScan() {
        // card.io is asked to require the cardholder name and the expiry, but not the CVV or the
        // postal code.
        val scanIntent = Intent(activityContext, CardIOActivity::class.java)

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)

        // Request code 1234 must match the check in onActivityResult, or the scan result is
        // ignored.
        startActivityForResult(scanIntent, 1234)
    }

    /**
     * Simulating click of coutry spinner
     */
    fun openCountrySpinner() {
        // performClick opens the spinner's dropdown as if the user had tapped it.
        val countrySpinner = requireView().findViewById<Spinner>(R.id.country_spinner)
        countrySpinner.performClick()
    }

    /**
     * Populating data of existing card from payment data saved
     */
    fun populateExistingCard() {
        // Switches saveCard to the updateCard path for the rest of this view's life.
        isEditMode = true
        val save = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.new_card_save)

        // The save button is relabelled to the update text to show the edit mode.
        LMUtils.setValueToView(save, activityContext.resources.getString(R.string.update))

        var expiry = ""
        var cardNumber: String = ""
        var nameOnCard: String = ""
        var paymentMethodVarient: String = ""

        if (savedPaymentData is LMPaymentData) {
            val paymentData = savedPaymentData as LMPaymentData
            // The summary is placed after a masked prefix below, so only these characters of the
            // number are shown.
            cardNumber = paymentData.card!!.cardSummary!!
            val fullExpiry = paymentData.card!!.expiryDate!!
            // The stored expiry is split on "/" into month and year. For example, "7/2027" gives
            // "0727" and "12/2030" gives "1230", matching the MMYY form that updateCard parses.
            val year = fullExpiry.split("/")[1]
            val month = fullExpiry.split("/")[0].toInt()

            if (month > 9) {
                expiry = month.toString() + year.substring(2)
            } else {
                expiry = "0$month" + year.substring(2)
            }

            nameOnCard = paymentData.card!!.cardHolderName!!
            paymentMethodVarient = paymentData.card!!.paymentMethodVariant!!
        } else if (savedPaymentData is LMCardListResponse.Data) {
            // The same field mapping applies for card-list entries, whose card fields sit under
            // responseData.
            val paymentData = savedPaymentData as LMCardListResponse.Data
            cardNumber = paymentData.responseData!!.cardSummary!!
            val fullExpiry = paymentData.responseData!!.expiryDate!!
            val year = fullExpiry.split("/")[1]
            val month = fullExpiry.split("/")[0].toInt()

            if (month > 9) {
                expiry = month.toString() + year.substring(2)
            } else {
                expiry = "0$month" + year.substring(2)
            }

            nameOnCard = paymentData.responseData!!.cardHolderName!!
            paymentMethodVarient = paymentData.responseData!!.paymentMethodVariant!!
        }

        val cardNumberField =
            requireView().findViewById<LMCreditCardEditText>(R.id.card_number)

        // Shows the stored summary after three masked groups, with the icon chosen from the
        // payment method variant.
        LMUtils.setValueToView(cardNumberField, "**** **** **** $cardNumber")
        val drawable =
            LMUtils.getCardDrawable(activityContext, paymentMethodVarient)
        cardNumberField.showLeftDrawable(drawable)

        // Number and name cannot be changed when editing. Only expiry and CVV stay editable, and
        // those are the only fields updateCard checks.
        cardNumberField.isEnabled = false

        val nameOnCardField =
            requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.name_on_card)
        nameOnCardField.isEnabled = false

        val cardScan = requireView().findViewById<ImageView>(R.id.card_scan)
        // INVISIBLE hides the scan button but keeps its space in the layout.
        cardScan.visibility = View.INVISIBLE

        val expiryField =
            requireView().findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.expiry)

        LMUtils.setValueToView(expiryField, expiry)

        LMUtils.setValueToView(nameOnCardField, nameOnCard)
    }

    /**
     * Setting on click listeners for card scan, country spinner and save button
     */
    fun setClickListeners() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.country)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.card_scan).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.new_card_save)
            .setOnClickListener(this)
    }

    /**
     * After adyen has encrypted the card details they need to be sent to the server
     * @param serializedCard
     */
    fun submitCardDetails(serializedCard: String) {

        val request = LMAddCardRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.cardDetails = serializedCard
        request.regCard = 0


        this.requestDidStart()
        LMRetrofitClient.create(activityContext).addCard(request).enqueue(object :
            Callback<LMCreditCardAddResponse> {
            override fun onResponse(
                call: Call<LMCreditCardAddResponse?>,
                response: Response<LMCreditCardAddResponse?>
            ) {
                requestDidFinish()
                val byId = response.body()

                if (byId != null) {

                    when (byId.statusCode) {
                        10000 -> {
                            LMConstants.CARD_ADDED = true
                            LMConstants.NEW_CARD_ADDED = true
                            refreshUserAccount()
                            val successMessage = byId.message!!
                            showToast(
                                activityContext.resources.getString(R.string.success),
                                successMessage,
                                2
                            )
                            (activityContext as LMContainerActivity).popFragment()


                        }
                        30000 -> {
                            (activityContext as LMContainerActivity).logout()
                            showToast(
                                activityContext.resources.getString(R.string.oops),
                                byId.message!!,
                                1
                            )

                        }
                        else -> {
                            showToast(
                                activityContext.resources.getString(R.string.oops),
                                byId.message!!,
                                1
                            )

                        }
                    }
                } else {
                    showToast(
                        activityContext.resources.getString(R.string.oops),
                        activityContext.resources.getString(R.string.error_api_message),
                        1
                    )

                }
            }

            override fun onFailure(call: Call<LMCreditCardAddResponse?>, t: Throwable) {
                requestDidFinish()
                showToast(
                    activityContext.resources.getString(R.string.oops),
                    t.localizedMessage,
                    1
                )

            }
        })
    }

    /**
     * While adding the initialising CVV EDit text to allow user to enter CVV properly.
     */
    internal fun initViews() {
        // Records the screen name for analytics. The call is skipped when getInstance returns
        // null.
        LMApplication.getInstance()?.tagScreenName("Add/Edit Card")


        // The existing card is filled in before the CVV watcher is attached, and only when an
        // argument was passed.
        if (savedPaymentData != null) {
            populateExistingCard()
        }

        val cvv = requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.cvv)
        // After every CVV edit the length limit is recalculated from the current card type. The
        // new limit applies to later input and does not shorten text already entered.
        cvv.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val newCreditCardEditText: LMCreditCardEditText =
                    requireView().findViewById(R.id.card_number)

                var cvvMaxLength = 3
                val isAmex = LMCreditCardTypeEnum.AMERICAN_EXPRESS.cartType.equals(
                    newCreditCardEditText.typeOfSelectedCreditCard.toString(),
                    ignoreCase = true
                )
                if (isAmex) {
                    cvvMaxLength = 4
                }
                // A one-element array replaces all filters on the CVV field, leaving only the
                // length limit.
                val FilterArray = arrayOfNulls<InputFilter>(1)
                FilterArray[0] = InputFilter.LengthFilter(cvvMaxLength)
                requireView().findViewById<EditText>(R.id.cvv).filters = FilterArray

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

    }


    /**
     * Handles only the card.io result for request code 1234, and only when it carries a scan
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

            // The scan result is read as a CreditCard. The number, name, expiry and CVV are each
            // filled in below when present.
            val scanResult: CreditCard = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)
            val cardNumber =
                StringBuilder(scanResult.cardNumber)
            // Adds one dash per full group of four digits. The index (i + 1) * 4 + i counts dashes
            // already added, so the first goes at 4 and the second at 9.
            for (i in 0 until scanResult.cardNumber.length / 4) {
                cardNumber.insert((i + 1) * 4 + i, '-')
            }
            LMUtils.setValueToView(requireView().findViewById<LMCreditCardEditText>(R.id.card_number), cardNumber.toString())
            if (scanResult.cardholderName != null) {
                LMUtils.setValueToView(
                    requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.name_on_card), scanResult.cardholderName
                )
            }

            // The expiry is filled only when card.io reports it as valid. Month 7 of year 2027
            // becomes "0727", the same MMYY form the save checks parse.
            if (scanResult.isExpiryValid) {

                val month = if (scanResult.expiryMonth < 10) {
                    "0" + scanResult.expiryMonth.toString()
                } else {
                    scanResult.expiryMonth.toString()
                }
                LMUtils.setValueToView(
                    requireView().findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.expiry),
                    month + scanResult.expiryYear.toString().substring(2)
                )
            }

            // The CVV is filled only when the scan returned one.
            if (scanResult.cvv != null) {
                LMUtils.setValueToView(
                    requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.cvv),
                    scanResult.cvv.toString()
                )
            }
        }
    }

    /**
     * Routes the three clicks registered in setClickListeners. Any other view id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.country -> {
                openCountrySpinner()
            }
            R.id.card_scan -> {
                startCardScan()
            }
            R.id.new_card_save -> {
                saveCard()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The argument must be Serializable. It is kept untyped because two model types are
            // accepted.
            val data = arguments!!.getSerializable("PAYMENT_DATA")
            if (data != null) {

                // Only stores the data here. Edit mode is switched on later, when initViews calls
                // populateExistingCard.
                savedPaymentData = data

                /**
                 * If this data is present, we are editing the card else adding a new card
                 */
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_new_card, container, false)
    }

    /**
     * initViews and setClickListeners both call requireView, so they must run here, after the view
     * exists, and not in onCreate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setClickListeners()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

    /** A month of 1 to 12, in [thisYear] from the current month on or in a later year. */
    private fun isValidExpiry(month: Int, year: Int, thisYear: Int) =
        month in 1..12 && (year > thisYear || (year == thisYear && month >= Calendar.getInstance().get(Calendar.MONTH) + 1))
}
