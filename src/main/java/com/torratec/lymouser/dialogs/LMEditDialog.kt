/*
 * Collects one line of text from the user, either a name or, when dialogType is "EMAIL", an email
 * address, and passes it to DialogListener.onEdit. The title, button text and an optional
 * prefilled email are set on the public fields or through setValue before the view is created.
 * They are applied in onViewCreated, after which the click and text listeners are bound. Tapping
 * save validates the text, then notifies the listener and dismisses, while the close area
 * dismisses without notifying. onResume sizes the window every time the dialog resumes.
 */
package com.torratec.lymouser.dialogs

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMEditDialog : DialogFragment(), View.OnClickListener {

    /**
     * Null keeps the layout's text. This is read only in applyTexts.
     */
    var titleMessage: String? = null
    var buttonText: String? = null
    /**
     * Only the value "EMAIL" changes behaviour, by adding address validation in submit. Any other
     * value, including null, skips the check.
     */
    var dialogType: String? = null
    var dialogListener: DialogListener? = null
    /**
     * When set, prefills the field and switches its keyboard to email input, whatever dialogType
     * is.
     */
    var email: String? = null

    /**
     * Compares the clicked view with each looked-up view instance, so every click does up to three
     * findViewById lookups.
     */
    override fun onClick(view: View?) {
        when (view) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fav_route_save) -> submit()
            // Clearing the text fires the text watcher, which hides this clear button again.
            requireView().findViewById<ImageView>(R.id.fav_edit_clear) -> requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name).setText("")
            // Closes without calling the listener.
            requireView().findViewById<RelativeLayout>(R.id.dialog_close) -> dismiss()
        }
    }

    fun applyTexts() {
        if (titleMessage != null)
            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.title).text = titleMessage
        if (buttonText != null)
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fav_route_save).text = buttonText

        // The watcher is bound after this runs, so setting the email here does not update the
        // clear button, and its first visibility comes from the layout.
        if (email != null) {
            val favRouteNameTextView = requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name)
            favRouteNameTextView.setText(email)
            favRouteNameTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
    }

    fun bindClickListeners() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fav_route_save).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.fav_edit_clear).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.dialog_close).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Show the clear button only while there is text
                requireView().findViewById<ImageView>(R.id.fav_edit_clear).visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fav_edit, container, false)
    }

    override fun onResume() {
        super.onResume()
        resizeDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTexts()
        bindClickListeners()
    }

    fun submit() {
        // A null value from LMUtils.getValueFromView keeps the dialog open and moves focus to the
        // field.
        if (LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name)) == null) {
            requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name).requestFocus()
        } else {
            // The unbraced nested if is the whole body of this if, so the notify-and-dismiss below
            // runs for every dialogType once the email check, if any, passes.
            if ("EMAIL" == dialogType)
                if (!LMUtils.isValidEmail(LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name))!!)) {
                    LMUtils.showToastOnTop(context!!, resources.getString(R.string.validation_valid_email), Toast.LENGTH_LONG)
                    // Returning leaves the dialog open with the entered text so it can be
                    // corrected.
                    return
                }
            dialogListener?.onEdit(LMUtils.getValueFromView(requireView().findViewById<LMGothamRoundedBookEditText>(R.id.fav_edit_route_name))!!)
            // The dialog is dismissed only after the listener has the value.
            dismiss()
        }
    }

    /**
     * Runs after super.onResume, so the window exists. It sets the width to the display width
     * minus margin_xx_large, for example 720 minus 64 gives 656, and turns off cancelling by back
     * press and outside tap.
     */
    fun resizeDialog() {
        // Make the dialog span the screen width minus the large margin
        if (dialog != null && dialog?.window != null) {
            val layoutParams = dialog?.window?.attributes
            layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog?.window?.attributes = layoutParams ?: throw NullPointerException("null cannot be cast to non-null type android.view.WindowManager.LayoutParams")

            dialog?.setCancelable(false)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val context = this.context!!

            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y

            val lp = WindowManager.LayoutParams()
            // Copies the attributes set just above, so only the width changes.
            lp.copyFrom(dialog?.window?.attributes)

            lp.width = width - LMUtils.getDimen(this.context!!, R.dimen.margin_xx_large)
            dialog?.window?.attributes = lp;
        }
    }

    /**
     * Only stores the value. applyTexts reads it when the view is created.
     */
    public fun setValue(userEmail: String?) {
        this.email = userEmail
    }

    /**
     * Gets the field's text for every dialogType, not only for email ones.
     */
    public interface DialogListener {
        fun onEdit(email: String)
    }
}
