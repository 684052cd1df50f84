/*
 * Collects a credit card, typed in or scanned with card.io, checks it, encrypts it with the Adyen
 * client-side encryption library and posts the result through Retrofit. onCreate reads the
 * FROM_REQUEST and BONUS_DATA extras, which decide what happens after a successful save. A save
 * click runs validateAndSaveCard, which on success hands the encrypted string to
 * submitCardDetails. That callback then either returns the card data to the calling activity or
 * opens the welcome page in a fresh task. A scan fills the same fields through onActivityResult,
 * so scanned data still goes through the same validation when saved.
 */
package com.torratec.lymouser.activity

import adyen.com.adyencse.encrypter.exception.EncrypterException
import adyen.com.adyencse.pojo.Card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.registration.LMWelcomePageActivity
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.payment.LMAddCardRequest
import com.torratec.lymouser.api.response.payment.LMCreditCardAddResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.creidtcard.LMCreditCardTypeEnum
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMLog.logError
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils.getValueFromView
import com.torratec.lymouser.utils.LMUtils.hideSoftKeyboard
import com.torratec.lymouser.utils.LMUtils.setEnterAnimation
import com.torratec.lymouser.utils.LMUtils.setValidationStatus
import com.torratec.lymouser.utils.LMUtils.setValueToView
import com.torratec.lymouser.utils.LMUtils.showToastOnTop

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_add_card.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener; setClickListeners registers the four clickable views, and
 * onClick routes them by id.
 */
class LMAddNewCardActivity : LMBaseActivity(), View.OnClickListener {

    /**
     * Read from the BONUS_DATA extra and stays null when that extra is absent; it is only
     * forwarded to the welcome page after a successful save on the non-request path.
     */
    private var goldenCoupon: LMUserData.GoldenCoupon? = null
    /**
     * Set from the FROM_REQUEST extra, false when missing; it picks the regCard value sent and
     * whether success returns a result to the caller or opens the welcome page.
     */
    private var fromRequest: Boolean = false


    /**
     * Sends the encrypted card string with the session id asynchronously; requestDidStart is
     * paired with requestDidFinish in both callbacks, so the busy state ends on failure as well as
     * on a response.
     */
    fun submitCardDetails(card: String?) {
        val mRequest = LMAddCardRequest()
        //request data
        mRequest.sessionId = LMPreference.getSessionId(activityContext)
        mRequest.cardDetails = card
        // regCard is 0 when the screen was opened from a request and 1 otherwise.
        if (fromRequest)
            mRequest.regCard = 0
        else
            mRequest.regCard = 1
        requestDidStart()
        val mCall: Call<LMCreditCardAddResponse> = LMRetrofitClient.create(activityContext).addCard(mRequest)
        mCall.enqueue(object : Callback<LMCreditCardAddResponse> {
            override fun onFailure(call: Call<LMCreditCardAddResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(
                call: Call<LMCreditCardAddResponse>,
                response: Response<LMCreditCardAddResponse>
            ) {
                requestDidFinish()
                // body() is null for an unsuccessful HTTP response, which leads to the generic
                // error toast rather than the status checks.
                val mResponse = response.body()
                if (mResponse != null) {
                    // Status code 10000 is treated as success; a null status code falls through to
                    // the final else and shows the server message.
                    if (mResponse.statusCode != null && 10000 == mResponse.statusCode)
                    {
                        if (fromRequest) {
                            // Request path: records that a card exists and hands the response data
                            // back under CARD_DATA with RESULT_OK, and the shared finish below
                            // then closes this screen.
                            LMPreference.setIsCardAdded(activityContext, true)
                            val intent = Intent()
                            intent.putExtra("CARD_DATA", mResponse.data?.responseData)
                            setResult(Activity.RESULT_OK, intent)
                        } else {
                            val whatNextActivityIntent =
                                Intent(activityContext, LMWelcomePageActivity::class.java)
                            whatNextActivityIntent.putExtra("BONUS_DATA", goldenCoupon)
                            // NEW_TASK with CLEAR_TASK makes the welcome page the root of a fresh
                            // task, so pressing back there does not return to this screen or
                            // earlier ones.
                            whatNextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            whatNextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(whatNextActivityIntent)
                            setEnterAnimation(activityContext)
                        }
                        // Runs for both success routes; on the request path setResult has already
                        // been called, so the caller receives the data when this screen closes.
                        finish()

                    } else if (mResponse.statusCode != null && 30000 == mResponse.statusCode) {
                        showToast(mResponse.message, 1)
                        logout()

                    } else {
                        showToast(mResponse.message, 1)
                    }
                } else
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)

            }
        })
    }

    /**
     * Sets the header title and attaches the CVV length watcher; it reads synthetic view
     * properties, so it must run after setContentView.
     */
    fun initViews() {
        LMApplication.getInstance()?.tagScreenName("Initial Card Add")
        setValueToView(
            header_text,
            activityContext.resources.getString(R.string.add_credit_card)
        )

        cvv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Each CVV edit rebuilds the length filter from the card type detected at that moment:
            // 4 for American Express, 3 otherwise. Because it runs only on CVV edits, a type
            // change made after the CVV was typed applies from the next CVV keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Amex card cvv is 4 digits
                var maxLength = 3
                if (LMCreditCardTypeEnum.AMERICAN_EXPRESS.cartType.equals(
                        "${card_number.typeOfSelectedCreditCard}",
                        true
                    )
                )
                    maxLength = 4
                val FilterArray = arrayOfNulls<InputFilter>(1)
                FilterArray[0] = InputFilter.LengthFilter(maxLength)
                cvv.filters = FilterArray as Array<InputFilter>?
            }

        })
    }

    /**
     * Checks the fields in a fixed order: card number, holder name, expiry length, expiry range,
     * then CVV length. It stops at the first failure with a toast and focus on that field, and it
     * builds, encrypts and submits the card only when all pass.
     */
    fun validateAndSaveCard() {

        var expMonth = -1
        var expYear = -1
        // rawText is the expiry without its mask characters, read as MMYY.
        val getValueFromMaskedUI = expiry.rawText
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Parsing happens only for exactly four characters; otherwise month and year stay -1, and
        // the length branch below rejects the input before the range check is reached.
        if (getValueFromMaskedUI.length == 4) {
            expMonth = getValueFromMaskedUI.substring(0, 2).toInt()
            // The two-digit year gets a "20" prefix, so raw "0827" gives month 8 and year 2027.
            expYear = ("20" + getValueFromMaskedUI.substring(2, 4)).toInt()
        }
        when {

            getValueFromView(card_number) == null -> {
                showToastOnTop(
                    activityContext, activityContext.resources.getString(
                        R.string.enter_card_number
                    ), 4
                )
                card_number.requestFocus()
            }
            getValueFromView(name_on_card) == null -> {
                showToastOnTop(
                    activityContext, activityContext.resources.getString(
                        R.string.enter_card_name
                    ), 4
                )
                setValidationStatus(
                    name_on_card,
                    status_name_on_card, false, getString(R.string.enter_card_name)
                )
                name_on_card.requestFocus()
            }
            else -> {
                // The name passed the check above, so its status is marked valid before the expiry
                // checks run.
                setValidationStatus(
                    name_on_card,
                    status_name_on_card, true, getString(R.string.enter_card_name)
                )
                when {

                    getValueFromMaskedUI.length < 4 -> {
                        showToastOnTop(
                            activityContext, activityContext.resources.getString(
                                R.string.enter_card_expiry
                            ), 4
                        )
                        expiry.requestFocus()
                    }
                    // A month outside 1 to 12 is rejected, as is any month and year before the
                    // current month.
                    expMonth < 1 || expMonth > 12 || expYear < currentYear ||
                            (expYear == currentYear && expMonth < Calendar.getInstance().get(Calendar.MONTH) + 1) -> {
                        // Calendar.MONTH is zero-based, hence the +1 in the condition: in March it
                        // returns 2, so month 3 of the current year passes while month 2 lands
                        // here.
                        showToastOnTop(
                            activityContext, activityContext.resources.getString(
                                R.string.enter_validity
                            ), 4
                        )
                        expiry.requestFocus()
                    }
                    else -> {
                        // American Express needs at least 4 CVV digits and other types at least 3;
                        // the filter set in initViews caps the length from above, so these checks
                        // only enforce the lower bound.
                        if (LMCreditCardTypeEnum.AMERICAN_EXPRESS.cartType.equals(
                                "${card_number.typeOfSelectedCreditCard}",
                                true
                            )
                        ) {
                            if ((getValueFromView(cvv) == null || getValueFromView(cvv)!!.length < 4)) {
                                showToastOnTop(
                                    activityContext, activityContext.resources.getString(
                                        R.string.enter_cvv
                                    ), 4
                                )
                                setValidationStatus(
                                    cvv,
                                    status_cvv, false, activityContext.resources.getString(
                                        R.string.enter_cvv
                                    )
                                )
                                cvv.requestFocus()
                                // Returning skips building the card; nothing follows the outer
                                // when, so the return simply ends validation.
                                return
                            } else
                                setValidationStatus(
                                    cvv,
                                    status_cvv, true, activityContext.resources.getString(
                                        R.string.enter_cvv
                                    )
                                )

                        } else if (getValueFromView(cvv) == null || getValueFromView(cvv)!!.length < 3) {
                            showToastOnTop(
                                activityContext, activityContext.resources.getString(
                                    R.string.enter_cvv
                                ), 4
                            )
                            setValidationStatus(
                                cvv,
                                status_cvv, false, activityContext.resources.getString(
                                    R.string.enter_cvv
                                )
                            )
                            cvv.requestFocus()
                            return
                        } else
                            setValidationStatus(
                                cvv,
                                status_cvv, true, activityContext.resources.getString(
                                    R.string.enter_cvv
                                )
                            )

                        // The number comes from the field's getCreditCardNumber, not from its
                        // displayed text.
                        val builder = Card.Builder()
                        builder.setNumber(card_number.getCreditCardNumber())
                        builder.setHolderName(getValueFromView(name_on_card))
                        builder.setCvc(getValueFromView(cvv))
                        // The month is zero-padded to two digits, so 8 becomes "08" and 11 stays
                        // "11"; the year goes in as four digits, such as "2027".
                        if (expMonth < 10)
                            builder.setExpiryMonth("0" + expMonth.toString())
                        else
                            builder.setExpiryMonth("" + expMonth.toString())

                        builder.setExpiryYear("" + expYear.toString())
                        // Stamps the current time as the generation time of the card data.
                        builder.setGenerationTime(Date())

                        val card = builder.build()
                        try {
                            // Serialising encrypts the card with the given public key. If it
                            // throws, nothing is submitted and an error shows.
                            val cardData = card.serialize(
                                LMAPIConstants.ADYEN_CSE_PUBLIC_KEY
                            )
                            submitCardDetails(cardData)
                            logError("AddNewCard", "saveCard")
                        } catch (e: EncrypterException) {
                            e.printStackTrace()
                            showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens card.io asking for holder name, expiry and CVV but not postal code; 1234 is the
     * request code that onActivityResult matches to pick up the scan.
     */
    fun startCardScan() {
        val scanIntent = Intent(activityContext, CardIOActivity::class.java)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        startActivityForResult(scanIntent, 1234)
    }

    /**
     * The country row only forwards its click to the spinner so that its dropdown opens.
     */
    fun openCountrySpinner() {
        country_spinner.performClick()
    }

    fun setClickListeners() {
        new_card_save.setOnClickListener(this)
        card_scan.setOnClickListener(this)
        country.setOnClickListener(this)
        header_back.setOnClickListener(this)
    }

    /**
     * The extras are read before initViews and setClickListeners, so both flags are set before any
     * click can reach validation or submission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        val mIntent: Intent = intent
        fromRequest = mIntent.getBooleanExtra("FROM_REQUEST", false)
        if (mIntent.getSerializableExtra("BONUS_DATA") != null) {
            goldenCoupon =
                mIntent.getSerializableExtra("BONUS_DATA") as LMUserData.GoldenCoupon
        }
        initViews()
        setClickListeners()
    }

    /**
     * Fills the form from a card.io scan; other request codes, and results without scan data, are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1234 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            val scanResult: CreditCard? =
                data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)
            if (scanResult != null) {
                // insert a dash after every group of 4 digits
                val resultStr = StringBuilder(scanResult.cardNumber)
                // Integer division gives one dash per complete group of four digits that more digits follow.
                val loopLength = (scanResult.cardNumber.length - 1) / 4
                for (i in 0 until loopLength)
                    // For 16 digits, loopLength is 15 / 4 = 3. Inserting at 4, 9 and 14, each
                    // shifted by the dashes already added, gives four groups of four with no
                    // trailing dash. For 15 digits there are also three dashes, and the last group
                    // has three digits.
                    resultStr.insert((i + 1) * 4 + i, '-')

                var cardNumber = resultStr.toString()
                setValueToView(card_number, cardNumber)
                val cardHolderName = scanResult.cardholderName
                if (cardHolderName != null) {
                    setValueToView(name_on_card, cardHolderName)
                }
                // The expiry is written only when card.io reports it valid, in the four MMYY
                // characters validateAndSaveCard parses: month 3 and year 2027 become "0327".
                if (scanResult.isExpiryValid) {
                    val expiryMonth: Int = scanResult.expiryMonth
                    lateinit var temp: String
                    if (expiryMonth < 10)
                    // if month is less than 10 then put a 0 before it
                        temp = "0" + scanResult.expiryMonth
                    else temp = expiryMonth.toString()
                    setValueToView(
                        expiry,
                        temp + scanResult.expiryYear.toString().substring(2)
                    )
                }
                // Name and CVV are each set only when the scan supplied them, so values typed
                // earlier are otherwise kept.
                val scannedCvv = scanResult.cvv
                if (scannedCvv != null) {
                    setValueToView(cvv, scannedCvv)
                }
            }
        }
    }

    /**
     * Dispatches by view id; ids not listed are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.new_card_save -> {
                validateAndSaveCard()
            }
            R.id.header_back -> {
                hideSoftKeyboard(activityContext, header_back)
                // Finishing without setResult leaves the caller with Activity.RESULT_CANCELED and
                // no CARD_DATA.
                finish()
            }
            R.id.card_scan -> {
                //Launch CardIOActivity
                startCardScan()

            }
            R.id.country -> {
                openCountrySpinner()
            }
        }
    }

    companion object
}
