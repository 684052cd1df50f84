/*
 * Presents an info-and-help menu in which each tapped item opens another screen. onCreate inflates
 * the layout, sets the header title and binds this activity as the click listener of every item.
 * onClick then routes on the view id. The tutorial screen opens directly. Terms and privacy open
 * in a web view with a URL that carries the language code. The remaining items open the container
 * activity, described by a numeric FRAGMENT_ID and a localized FRAGMENT_NAME, and the lost-item
 * route also passes an issue model. None of the routes finish this screen, so the back button
 * returns to this menu.
 */
package com.torratec.lymouser.activity.lymoinfo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMWebViewActivity
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMLymoAboutActivity : LMBaseActivity(), View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lymo_about)
        setInfoHeader()
        bindClickListeners()
    }

    /**
     * Finishing returns to whichever screen lies beneath this one in the back stack.
     */
    private fun goBack() {
        finish()
    }

    private fun openHowLymoWorks() {
        startActivity(Intent(activityContext, LMHowLymoWorksActivity::class.java))
    }

    /**
     * Uses the same header_text id as the tutorial screen, filled through LMUtils.setValueToView
     * instead of a direct text assignment.
     */
    private fun setInfoHeader() {
        val headerTitleView =
            findViewById<LMGothamRoundedMediumTextView>(R.id.header_text) //header
        LMUtils.setValueToView(
            headerTitleView,
            activityContext.resources.getString(R.string.menu_info_and_help)
        )
    }

    /**
     * Every view bound here needs a matching branch in onClick, or its taps do nothing.
     */
    private fun bindClickListeners() {
        val backButton = findViewById<ImageView>(R.id.header_back) //Header Back
        backButton.setOnClickListener(this)

        val howLymoWorks = findViewById<LMGothamRoundedMediumTextView>(R.id.how_does_lymo_works)
        howLymoWorks.setOnClickListener(this)

        val questionAndAnswers =
            findViewById<LMGothamRoundedMediumTextView>(R.id.question_and_answers)
        questionAndAnswers.setOnClickListener(this)

        val privacyPolicy =
            findViewById<LMGothamRoundedMediumTextView>(R.id.help_privacy_policy)
        privacyPolicy.setOnClickListener(this)

        val termsAndConditions =
            findViewById<LMGothamRoundedMediumTextView>(R.id.help_terms_and_conditions)
        termsAndConditions.setOnClickListener(this)

        val report_issue =
            findViewById<LMGothamRoundedMediumTextView>(R.id.report_issue)
        report_issue.setOnClickListener(this)

        val contact_us =
            findViewById<LMGothamRoundedMediumTextView>(R.id.contact_us)
        contact_us.setOnClickListener(this)

        val lost_item =
            findViewById<LMGothamRoundedMediumTextView>(R.id.lost_item)
        lost_item.setOnClickListener(this)

        val report_technical_issue  =
            findViewById<LMGothamRoundedMediumTextView>(R.id.report_technical_issue)
        report_technical_issue .setOnClickListener(this)

    }

    override fun onClick(v: View) {
        // The when has no else branch, so a click from any unlisted id is ignored.
        when (v.id) {
            R.id.report_technical_issue -> {
                openTechnicalIssueReport()
            }

            R.id.lost_item -> {
                openLostItemReport()
            }

            R.id.contact_us -> {
                openContactUs()
            }

            R.id.report_issue -> {
                openReportIssue()
            }

            R.id.how_does_lymo_works -> {
                openHowLymoWorks()
            }

            R.id.question_and_answers -> {
                openQuestionAndAnswers()
            }

            R.id.header_back -> {
                goBack()
            }
            //Need to open the webview
            R.id.help_privacy_policy -> openPrivacyPolicy()

            //Need to open the webview
            R.id.help_terms_and_conditions -> openTermsAndConditions()
        }
    }

    /**
     * The "##" placeholder in the path is replaced with the stored language code; for example,
     * "fr" puts fr in that path segment. The address and title travel under the keys "URL" and
     * "title".
     */
    private fun openTermsAndConditions() {
        val i = Intent(activityContext, LMWebViewActivity::class.java)
        i.putExtra(
            "URL",
            "https://accounts.ridehail.example/rider/##/terms-and-conditions".replace("##", LMUserAuthPreference.getLanguageCode(this))
        )
        i.putExtra("title", getString(R.string.terms_and_conditions))
        startActivity(i)
    }

    /**
     * Built the same way as the terms page; only the path and the title differ.
     */
    private fun openPrivacyPolicy() {
        val i = Intent(activityContext, LMWebViewActivity::class.java)
        i.putExtra("URL", "https://accounts.ridehail.example/rider/##/privacy-policy".replace("##", LMUserAuthPreference.getLanguageCode(this)))
        i.putExtra("title", getString(R.string.privacy_policy))
        startActivity(i)
    }

    /**
     * This is the only route that attaches an issue model. It is sent under ISSUE_DATA, with id 1
     * and a name taken from the same lost_an_item string that is used as FRAGMENT_NAME.
     */
    private fun openLostItemReport() {

        val LMIssueTypeModel = LMIssueTypeModel()
        LMIssueTypeModel.id=1
        LMIssueTypeModel.name=activityContext.resources.getString(R.string.lost_an_item)
        val intentIssueForm = Intent(this, LMContainerActivity::class.java)
        intentIssueForm.putExtra("FRAGMENT_ID", 4)
        intentIssueForm.putExtra("ISSUE_DATA", LMIssueTypeModel)
        intentIssueForm.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.lost_an_item)
        )
        startActivity(intentIssueForm)
    }

    private fun openContactUs() {
        // Each container route differs only in its FRAGMENT_ID number and title; across this class
        // the numbers are 4, 12, 13, 14 and 20, one per route.
        val intentIssueForm = Intent(activityContext, LMContainerActivity::class.java)
        intentIssueForm.putExtra("FRAGMENT_ID", 12)
        intentIssueForm.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.contact_us)
        )
        startActivity(intentIssueForm)

    }

    private fun openQuestionAndAnswers() {
        val intentIssueForm = Intent(activityContext, LMContainerActivity::class.java)
        intentIssueForm.putExtra("FRAGMENT_ID", 13)
        intentIssueForm.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.question_and_answer)
        )
        startActivity(intentIssueForm)

    }

    private fun openReportIssue() {

        val intentIssueForm = Intent(activityContext, LMContainerActivity::class.java)
        intentIssueForm.putExtra("FRAGMENT_ID", 14)
        intentIssueForm.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.report_issue)
        )
        startActivity(intentIssueForm)
    }

    private fun openTechnicalIssueReport() {
        val intentIssueForm = Intent(activityContext, LMContainerActivity::class.java)
        intentIssueForm.putExtra("FRAGMENT_ID", 20)
        intentIssueForm.putExtra(
            "FRAGMENT_NAME",
            resources.getString(R.string.report_technical_issue)
        )
        startActivity(intentIssueForm)
        // Only this route calls LMUtils.setEnterAnimation, and it does so right after
        // startActivity; the other routes make no such call.
        LMUtils.setEnterAnimation(activityContext)
    }

}
