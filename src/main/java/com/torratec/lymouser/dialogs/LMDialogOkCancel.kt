/*
 * Shows a message with OK and Cancel buttons and reports which one was tapped to a DialogListener.
 * The three texts come from the arguments bundle read in onCreate. Backgrounds and colours come
 * from the setters and are applied once, in onViewCreated, so they must be set before the view is
 * created to take effect. onResume fixes the window width, makes the dialog non-cancelable and
 * clears its background. Neither button closes the dialog, so the listener has to dismiss it.
 */
package com.torratec.lymouser.dialogs

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMDialogOkCancel : DialogFragment(), View.OnClickListener {

    /**
     * These three are read from the arguments in onCreate with an empty default, so after onCreate
     * they are never null, and a missing key replaces the layout's text with an empty one.
     */
    private var message: String? = null
    private var okButtonText: String? = null
    private var cancelButtonText: String? = null
    /**
     * Null means the layout's own background or colour is kept. These are set only through the
     * setters below.
     */
    private var okButtonBg: Drawable? = null
    private var okButtonTextColour: Int? = null
    private var cancelButtonBg: Drawable? = null
    private var cancelButtonTextColour: Int? = null
    private var messageTextColour: Int? = null
    var dialogListener: DialogListener? = null

    /**
     * Dispatches by view id. Only the two buttons are registered, in bindClickListeners.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.dialog_ok -> notifyOk()
            R.id.dialog_cancel -> onCancel()
        }
    }

    public interface DialogListener {
        fun onOk()
        fun onCancel()
    }

    /**
     * Copies each value that has been set onto the inflated views. It needs the view from
     * onCreateView, so it throws if called before onViewCreated or after the view is destroyed.
     */
    fun applyViewState() {
        if (message != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_message).text = message
        }
        if (okButtonText != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_ok).text = okButtonText
        }
        if (cancelButtonText != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_cancel).text = cancelButtonText
        }
        if (okButtonBg != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_ok).background = okButtonBg
        }
        if (cancelButtonBg != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_cancel).background = cancelButtonBg
        }
        if (okButtonTextColour != null) {
            // The property is a mutable var, so Kotlin cannot smart-cast it after the null check
            // and the cast is written out.
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_ok).setTextColor(okButtonTextColour as Int)
        }
        if (cancelButtonTextColour != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_cancel).setTextColor(cancelButtonTextColour as Int)
        }
        if (messageTextColour != null) {
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_message).setTextColor(messageTextColour as Int)
        }
    }

    fun bindClickListeners() {
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_ok).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.dialog_cancel).setOnClickListener(this)
    }

    fun notifyOk() {
        dialogListener?.onOk()
    }

    /**
     * Only forwards to the listener and does not dismiss the dialog.
     */
    fun onCancel() {
        dialogListener?.onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was created without an arguments bundle.
        message = arguments!!.getString("MESSAGE", "")
        okButtonText = arguments!!.getString("OK_BUTTON_TEXT", "")
        cancelButtonText = arguments!!.getString("CANCEL_BUTTON_TEXT", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_ok_cancel, container, false)
    }

    override fun onResume() {
        // Make the dialog span the screen width minus the large margin
        if (dialog != null && dialog?.window != null) {
            val layoutParams = dialog?.window?.attributes
            layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog?.window?.attributes = layoutParams ?: throw NullPointerException("null cannot be cast to non-null type android.view.WindowManager.LayoutParams")

            // Back presses and outside taps are ignored, so the dialog stays until something
            // dismisses it.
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
            lp.copyFrom(dialog?.window?.attributes)

            // This overrides the MATCH_PARENT set above. For example, a display width of 1080 and
            // a margin_xx_large of 96 give a dialog width of 984.
            lp.width = width - LMUtils.getDimen(this.context!!, R.dimen.margin_xx_large)
            dialog?.window?.attributes = lp;
        }

        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the view exists, which both helpers need through requireView.
        applyViewState()
        bindClickListeners()
    }

    /**
     * Only stores the value. It reaches the view in applyViewState, so a call after onViewCreated
     * shows only if the view is created again.
     */
    fun setCancelButtonBg(bg: Drawable?) {
        cancelButtonBg = bg
    }

    fun setCancelButtonTextColour(textColor: Int) {
        cancelButtonTextColour = textColor
    }

    fun setMessageTextColour(textColor: Int) {
        messageTextColour = textColor
    }

    fun setOkButtonBg(bg: Drawable?) {
        okButtonBg = bg
    }

    fun setOkButtonTextColour(textColor: Int) {
        okButtonTextColour = textColor
    }

    /**
     * Returns this so the listener can be attached in the same expression that creates the dialog.
     */
    public fun withDialogListener(dialogListener: DialogListener): LMDialogOkCancel {
        this.dialogListener = dialogListener
        return this
    }
}
