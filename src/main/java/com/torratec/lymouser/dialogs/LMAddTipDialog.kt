/*
 * Shows a tip picker as a dialog fragment with three fixed amounts, a custom amount entered in a
 * second plain Dialog, a close control and a confirm control. The current choice is held in four
 * boolean flags plus the string tipAmount. Every handler that changes the choice repaints all four
 * buttons, so at most one ends up with the solid background. onViewCreated fills the labels and
 * binds the clicks, and onResume sizes the window. activityContext must be assigned before the
 * view is created, because label formatting reads it.
 */
package com.torratec.lymouser.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMAddTipDialog: DialogFragment(), View.OnClickListener  {

    /**
     * Must be set by the caller before onViewCreated runs; otherwise populateTipLabels throws
     * UninitializedPropertyAccessException when it formats the labels.
     */
    lateinit var activityContext: Activity
    /**
     * Appended after every displayed amount; if it is left null, Kotlin string concatenation shows
     * the text "null".
     */
    var currency: String? = null

    /**
     * Formats 1, 2 and 5 through LMUtils.roundTwoDecimals and adds the currency. It ends by
     * binding the click listeners, so clicks are wired only through this call.
     */
    fun populateTipLabels() {
        val tip1Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
        tip1Chf.text = LMUtils.roundTwoDecimals(activityContext, 1.0) + " " + currency
        val tip2Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
        tip2Chf.text = LMUtils.roundTwoDecimals(activityContext, 2.0) + " " + currency
        val tip5Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
        tip5Chf.text = LMUtils.roundTwoDecimals(activityContext, 5.0) + " " + currency
        bindClickListeners()
    }

    var tipOther = false
    var tip1Chf = false
    var tip2Chf = false
    var tip5chf = false
    var tipAmount = "0"

    /**
     * Routes all six controls to this fragment's onClick, which tells them apart by view id.
     */
    fun bindClickListeners() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.confirmTip).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.dialog_close).setOnClickListener(this)
    }

    /**
     * Runs on every resume. It first requests full width and wrapped height, then narrows the
     * width to the screen width minus LMUtils.getDimen for margin_xx_large. For example, a 1080 px
     * screen with a returned value of 60 gives 1020. The height stays wrapped.
     */
    fun sizeDialogWindow() {
        dialog?.let { d ->
            d.window?.let { window ->
                val lp: WindowManager.LayoutParams? = window.attributes
                lp?.let { attribute ->
                    attribute.width = WindowManager.LayoutParams.MATCH_PARENT
                    attribute.height = WindowManager.LayoutParams.WRAP_CONTENT
                    window.attributes = attribute
                }
                // Back presses and outside taps do not close the dialog, so only the close control
                // or a successful confirm dismisses it.
                d.setCancelable(false)
                d.setCanceledOnTouchOutside(false)
                // A transparent window background means only the inflated layout is drawn.
                d.window?.setBackgroundDrawableResource(android.R.color.transparent)

                // Throws if the fragment is no longer attached to a context.
                context!!.let { ctx ->
                    val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val display = wm.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    val width: Int = size.x - LMUtils.getDimen(ctx, R.dimen.margin_xx_large)
                    val height: Int = size.y

                    val dialogWindowAttributes = WindowManager.LayoutParams()
                    // Copies the current attributes first, so the wrapped height and other
                    // settings survive and only the width is replaced.
                    window.attributes?.let { dialogWindowAttributes.copyFrom(it) }
                    dialogWindowAttributes.width = width
                    window.attributes = dialogWindowAttributes
                }
            }
        }
    }

    /**
     * Builds a new Dialog on every call from dialog_enter_tip_amount and sizes it to the screen
     * minus fixed pixels. For example, 1080×1920 becomes 1040 wide by 1840 high. The main
     * selection only changes if the entered amount is confirmed.
     */
    fun showCustomTipDialog() {
        val customDialog = Dialog(context!!)
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.dialog_enter_tip_amount)
        customDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        context!!.let { ctx ->
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width: Int = size.x - 40
            val height: Int = size.y - 80

            val dialogWindowAttributes = WindowManager.LayoutParams()
            // Starts from the new window's own attributes, so only width and height differ.
            customDialog.window!!.let { window -> dialogWindowAttributes.copyFrom(window.attributes) }
            dialogWindowAttributes.width = width
            dialogWindowAttributes.height = height
            customDialog.window!!.attributes = dialogWindowAttributes
        }
        customDialog.show()

        val b = customDialog.findViewById<View>(R.id.edit_tip_amount) as EditText
        // Puts the cursor in the amount field at once.
        b.requestFocus()

        val currencyTextView = customDialog.findViewById<View>(R.id.currency) as TextView
        currencyTextView.text = currency

        // Closing here leaves the tip dialog's current selection untouched.
        customDialog.findViewById<View>(R.id.dialog_close).setOnClickListener(
            DismissClickListener(customDialog)
        )
        // A null value from LMUtils.getValueFromView leaves the entry dialog open and the state
        // unchanged. Otherwise the custom tip becomes the only selection and its amount is shown
        // on the other button.
        customDialog.findViewById<View>(R.id.confirm_custom_tip).setOnClickListener {
            val tipAmount = LMUtils.getValueFromView(b)
            if (tipAmount != null) {
                    tipOther = true
                    tip1Chf = false
                    tip2Chf = false
                    tip5chf = false
                    customDialog.dismiss()
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).text = getString(R.string.other) + " " + LMUtils.roundTwoDecimals(activityContext, tipAmount.toDouble()) + " " + currency
                    // Uses this. because the local tipAmount shadows the field.
                    this.tipAmount = tipAmount
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_green)
                }
            }
    }

    /**
     * Dispatches by view id. Each preset branch toggles its own flag, clears the other three
     * flags, and resets the other button's label and style.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.dialog_close -> {
                dismiss()
            }

            // Nothing happens while tipAmount is "0", so the dialog stays open. For example, after
            // tapping the 2 button, "2" parses to 2.0, onConfirm("2") fires and the dialog closes.
            // A null listener still dismisses.
            R.id.confirmTip -> {
                if (tipAmount.toDouble() > 0) {
                    listener?.onConfirm(tipAmount)
                    dismiss()
                }
            }

            // The first tap selects 1 and sets "1"; a second tap deselects it and returns
            // tipAmount to "0". Either way, any custom amount shown on the other button is
            // cleared.
            R.id.tip_1chf -> {
                tip1Chf = tip1Chf.not()
                tip2Chf = false
                tip5chf = false
                tipOther = false
                if (tip1Chf) {
                    tipAmount = "1"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                }
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).text = getString(R.string.other)
            }

            // Same toggle as the 1 button, for the value "2".
            R.id.tip_2chf -> {
                tip2Chf = tip2Chf.not()
                tip1Chf = false
                tip5chf = false
                tipOther = false
                if (tip2Chf) {
                    tipAmount = "2"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                }
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).text = getString(R.string.other)
            }

            // Same toggle as the 1 button, for the value "5".
            R.id.tip_5chf -> {
                tip5chf = tip5chf.not()
                tip1Chf = false
                tip2Chf = false
                tipOther = false
                if (tip5chf) {
                    tipAmount = "5"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                }
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).text = getString(R.string.other)
            }

            // If a custom amount is active, a tap clears it back to "0". Otherwise it opens the
            // entry dialog, and any preset stays selected until a custom amount is confirmed.
            R.id.otherTips -> {
                if (tipOther) {
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).text = getString(R.string.other)
                    tipAmount = "0"
                    tipOther = false
                } else {
                    showCustomTipDialog()
                }
            }
        }
    }

    /**
     * The ids looked up through requireView all come from this layout; the entry dialog's controls
     * are looked up on that dialog instead.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_add_tip, container, false)
    }

    /**
     * Sizing happens on every resume, so the width is applied again each time the dialog comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Size the dialog window
        sizeDialogWindow()
    }

    /**
     * Labels are filled here because requireView only succeeds once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Populate tip amounts
        populateTipLabels()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Listener for callback
    var listener: DialogListener? = null

    /*
        Listener interface to return the selected tip
     */
    interface DialogListener {
        /**
         * Receives "1", "2", "5", or the text LMUtils.getValueFromView returned for a custom
         * amount.
         */
        fun onConfirm(tipAmount: String)
    }
}
