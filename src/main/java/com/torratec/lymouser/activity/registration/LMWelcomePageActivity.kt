/*
 * Shows the welcome screen after registration, with the stored user name and a Next button that
 * leads to the home screen. onCreate reads an optional coupon from the launching intent before it
 * inflates the layout. onClick then either goes straight home or first shows a modal bonus dialog
 * whose Okay button continues home. bonusCoupon is the only state these steps share.
 */
package com.torratec.lymouser.activity.registration

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import java.io.Serializable

class LMWelcomePageActivity : LMBaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate from the BONUS_DATA extra; null means Next skips the dialog.
     */
    private var bonusCoupon: LMUserData.GoldenCoupon? = null

    /**
     * The dialog has no title and cannot be cancelled, so it can only be left through its Okay or
     * close buttons.
     */
    private fun showBonusDialog(coupon: LMUserData.GoldenCoupon) {

        val dialog = Dialog(activityContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_bonus_got)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)

        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        // Sizes the dialog to nearly fill the screen: a 1080x1920 display gives 1060 wide and 1840
        // high.
        val width = size.x - 20
        val height = size.y - 80

        val window = WindowManager.LayoutParams()
        window.copyFrom(dialog.window?.attributes)
        window.width = width
        window.height = height
        dialog.window?.attributes = window

        LMUtils.setValueToView(dialog.findViewById(R.id.bonus_text), coupon.name)
        LMUtils.setValueToView(dialog.findViewById(R.id.bonus_desc_text), coupon.description)


        val okay = dialog.findViewById<View>(R.id.okay)
        okay.setOnClickListener {
            dialog.dismiss()
            navigateToHome()
        }
        // Close only dismisses and leaves the user here; pressing Next again builds and shows a
        // new dialog.
        val close = dialog.findViewById<View>(R.id.close)
        close.setOnClickListener(DismissDialogClickListener(dialog))

        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    private fun showWelcomeUserName() {
        LMApplication.instance?.tagScreenName("Welcome")
        LMApplication.instance?.trackEvent("registration", "welcome_screen_appeared")
        LMUtils.setValueToView(
            findViewById<LMGothamRoundedBoldTextView>(R.id.user_name),
            LMPreference.getUserName(activityContext)
        )
    }

    private fun navigateToHome() {
        LMApplication.instance?.trackEvent("registration", "home_screen_appeared")
        val welcome = Intent(activityContext, LMHomeActivity::class.java)
        // Clearing the task leaves home as the only activity on the back stack, so Back cannot
        // return to registration screens.
        welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        welcome.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(welcome)
        LMUtils.setEnterAnimation(activityContext)
        finish()
    }

    private fun setNextButtonListener() {
        val nextButton: LMGothamRoundedBoldTextView = findViewById(R.id.payment_next)
        nextButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // With a coupon, navigation waits for the dialog's Okay button; without one, it
            // happens at once.
            R.id.payment_next -> {
                bonusCoupon?.let {
                    showBonusDialog(it)
                } ?: run {
                    navigateToHome()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is optional, but any non-null value must be a GoldenCoupon or the cast below
        // throws.
        val bonusData: Serializable? = intent.getSerializableExtra("BONUS_DATA")
        if (bonusData != null) {
            bonusCoupon = bonusData as LMUserData.GoldenCoupon
        }
        // The layout must be set before the next two calls, because both look up views in it.
        setContentView(R.layout.activity_welcome_page)
        showWelcomeUserName()
        setNextButtonListener()
    }

    class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

}
