/*
 * Shows the answer of a single help question and registers this fragment as the click listener for
 * a submit button and an upload image. onViewCreated reads the question from the "HELP_QUESTIONS"
 * argument, then calls showAnswer and bindButtons in that order. The order matters because
 * showAnswer depends on the field that the argument read has just set.
 * LMQuestionAndAnswersFragment.sendHelp stores a single LMQuestion under this key, not a list.
 */
package com.torratec.lymouser.fragment.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMQuestion
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

/**
 * Class for displaying Help Submit Screen
 */
class LMHelpSubmitFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Stays null when the argument is missing. The description view then keeps its layout text.
     */
    var question: LMQuestion? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help_submit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are read here rather than in onCreate, so they are read again every time
        // the view is recreated.
        val bundle = arguments
        if (bundle != null) {
            if (bundle.getSerializable("HELP_QUESTIONS") != null)
                question = bundle.getSerializable("HELP_QUESTIONS") as LMQuestion
        }
        showAnswer()
        bindButtons()
    }

    private fun showAnswer() {
        LMApplication.getInstance()?.tagScreenName("Help")

        if (question != null) {
            val description = requireView().findViewById<TextView>(R.id.description)
            // The !! is needed because the mutable property cannot be smart-cast after the null
            // check.
            description.text = question!!.answer
        }
    }


    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.question_and_answer))
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindButtons() {
        // Both ids must exist in fragment_help_submit. A missing view makes setOnClickListener
        // throw a NullPointerException.
        val submitButton = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.help_submit)
        submitButton.setOnClickListener(this)


        val uploadButton = requireView().findViewById<ImageView>(R.id.upload_help_image)
        uploadButton.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.help_submit) {

        } else if (id == R.id.upload_help_image) {

        }
    }

}
