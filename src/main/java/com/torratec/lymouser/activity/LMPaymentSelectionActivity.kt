/*
 * Shows the payment step of sign-up, where the user either goes on to add a card or skips to the
 * welcome screen. A golden coupon received through the "BONUS_DATA" extra is kept and passed on
 * under the same key to whichever screen opens next.
 */
package com.torratec.lymouser.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.registration.LMWelcomePageActivity
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.activity_im_select_payment.*

class LMPaymentSelectionActivity : LMBaseActivity(), View.OnClickListener {
    // Stays null when no coupon was passed in, and is then forwarded as null.
    var goldenCoupon: LMUserData.GoldenCoupon?=null
    override fun onClick(v: View) {
        when (v.id) {
            R.id.select_payment_skip -> {
                openWelcomePage()
            }
            R.id.select_payment_type -> {
                openAddCard()
            }
            R.id.header_back->{
                openWelcomePage()
            }
        }
    }

    private fun openAddCard(){
        val addCard= Intent(getActivityContext(),LMAddNewCardActivity::class.java)
        // The coupon is passed forward and this screen is not finished, so pressing back from the
        // card screen returns here.
        addCard.putExtra("BONUS_DATA",goldenCoupon)
        startActivity(addCard)
        LMUtils.setEnterAnimation(getActivityContext())
    }

    private fun openWelcomePage(){
        val welcomePage= Intent(getActivityContext(),LMWelcomePageActivity::class.java)
        welcomePage.putExtra("BONUS_DATA",goldenCoupon)
        startActivity(welcomePage)
        LMUtils.setEnterAnimation(getActivityContext())
        // This screen is finished so that back navigation from the welcome page does not return to
        // it.
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is cast to GoldenCoupon only when it is present, so a missing coupon leaves
        // the field null.
        val bonus=intent.getSerializableExtra("BONUS_DATA")
        if(bonus!=null){
            goldenCoupon=bonus as LMUserData.GoldenCoupon
        }
        setContentView(R.layout.activity_im_select_payment)
        setupHeader()
        setupClickListeners()
    }

    private fun setupHeader(){

        LMApplication.getInstance()?.tagScreenName("Initial Payment Method")
        // The back control is hidden and the next-step control is removed, leaving the two payment
        // buttons as the only way forward.
        header_back.visibility=View.INVISIBLE
        header_text.text=resources.getString(R.string.account_sign_up)
        LMBaseRequest()
        LMUtils.setBottomIndicator(this,4)
        step_next.visibility=View.GONE
    }

    private fun setupClickListeners() {
        select_payment_skip.setOnClickListener(this)
        select_payment_type.setOnClickListener(this)
    }

}
