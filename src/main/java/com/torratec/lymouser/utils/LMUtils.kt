package com.torratec.lymouser.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Html
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.torratec.lymouser.R
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.api.response.hereplace.LMHerePlaceResponse
import com.torratec.lymouser.api.response.hereplace.LMPlaceGeocodeResponse
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.creidtcard.LMCreditCardTypeEnum
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.views.font.LMGothamFont
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Helpers shared by every screen: putting text into views and reading it back, toasts and small
 * dialogs, colours and sizes, the app language, dates, amounts, animations and intents for
 * calls, mails and sharing.
 *
 * The "activity" parameters accept any Context; helpers that need a window (dialogs, keyboard)
 * look for the Activity behind it.
 */
object LMUtils {

    private const val TAG = "LMUtils"

    /** Asset holding the dial-code list (a JSON array of CountryCode). */
    private const val COUNTRY_CODES_ASSET = "country_codes.json"

    private const val NOTIFICATION_CHANNEL_ID = "lymo_notifications"

    // ---------------------------------------------------------------------------------------
    // Values in views
    // ---------------------------------------------------------------------------------------

    /**
     * Shows [value] in [view] when it is a TextView (EditText included); a null value clears it.
     * Any other kind of view, or a null view, is left alone.
     */
    fun <T : View> setValueToView(view: T?, value: String?) {
        if (view is TextView) {
            view.text = value ?: ""
        }
    }

    /**
     * The trimmed text of a TextView/EditText, or null when the view is missing, is not a text
     * view, or holds only blanks.
     */
    fun getValueFromView(view: View?): String? {
        if (view !is TextView) return null
        val text = view.text?.toString()?.trim() ?: return null
        return if (text.isEmpty()) null else text
    }

    /**
     * Like setValueToView but keeps spans (styles) of [value].
     */
    fun setCharSequenceToView(view: TextView?, value: CharSequence?) {
        view?.text = value ?: ""
    }

    fun setSpannableToView(view: TextView?, value: CharSequence?) {
        view?.setText(value ?: "", TextView.BufferType.SPANNABLE)
    }

    /**
     * [amount] followed by [unit] in smaller type, e.g. "12" + " min" shows "12 min" with the
     * unit at 60 % size. Nulls count as empty text.
     */
    fun getFormattedAmount(amount: String?, unit: String?): CharSequence {
        val builder = SpannableStringBuilder()
        appendSized(builder, amount ?: "", 1f)
        appendSized(builder, unit ?: "", UNIT_SIZE)
        return builder
    }

    /**
     * Two value/unit pairs in one text, e.g. "4" "mins" " 30" "sec" = "4mins 30sec" with both
     * units smaller.
     */
    fun getFormattedAmount(amount: String?, unit: String?, secondAmount: String?, secondUnit: String?): CharSequence {
        val builder = SpannableStringBuilder()
        appendSized(builder, amount ?: "", 1f)
        appendSized(builder, unit ?: "", UNIT_SIZE)
        appendSized(builder, secondAmount ?: "", 1f)
        appendSized(builder, secondUnit ?: "", UNIT_SIZE)
        return builder
    }

    private const val UNIT_SIZE = 0.6f

    private fun appendSized(builder: SpannableStringBuilder, text: String, size: Float) {
        if (text.isEmpty()) return
        val start = builder.length
        builder.append(text)
        if (size != 1f) {
            builder.setSpan(RelativeSizeSpan(size), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Marks a form field valid or not: the status icon beside it shows a tick or a cross, and an
     * invalid field carries [message] as its error text (also the icon's description, for
     * accessibility). With [hideIconWhenValid] a valid field shows no icon at all (used for the
     * masked expiry field, whose tick would sit over the mask).
     */
    fun setValidationStatus(field: EditText?, statusIcon: ImageView?, isValid: Boolean, message: String, hideIconWhenValid: Boolean = false) {
        if (isValid) {
            field?.error = null
            if (hideIconWhenValid) {
                statusIcon?.visibility = View.GONE
            } else {
                statusIcon?.setImageResource(R.drawable.utils_status_valid)
                statusIcon?.contentDescription = null
                statusIcon?.visibility = View.VISIBLE
            }
        } else {
            statusIcon?.setImageResource(R.drawable.utils_status_invalid)
            statusIcon?.contentDescription = message
            statusIcon?.visibility = View.VISIBLE
            field?.error = message
        }
    }

    /**
     * Limits [editText] to [maxLength] characters (replacing any other filter).
     */
    fun setInputFilter(editText: EditText?, maxLength: Int) {
        editText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    fun setDrawableToImageView(view: ImageView?, @DrawableRes res: Int?) {
        if (view == null || res == null || res == 0) return
        view.setImageResource(res)
    }

    /**
     * Shows the brand logo for a payment method variant such as "visa", "mc" or "amex".
     */
    fun setCardVariantImage(view: ImageView?, variant: String?) {
        view?.setImageResource(getCardDrawableRes(variant))
    }

    fun getCardDrawable(context: Context, cardType: String?): Drawable? {
        return ContextCompat.getDrawable(context, getCardDrawableRes(cardType))
    }

    /**
     * The payment provider sends variants like "visa", "visadebit", "mc", "mccredit", "amex";
     * the card field reports LMCreditCardTypeEnum.cartType. Both map here by their start.
     */
    @DrawableRes
    private fun getCardDrawableRes(variant: String?): Int {
        val type = variant?.trim()?.lowercase(Locale.ROOT) ?: return R.drawable.utils_card_generic
        return when {
            type.startsWith(LMCreditCardTypeEnum.VISA.cartType) -> R.drawable.utils_card_visa
            type.startsWith(LMCreditCardTypeEnum.MASTERCARD.cartType) || type.startsWith("master") -> R.drawable.utils_card_mastercard
            type.startsWith(LMCreditCardTypeEnum.AMERICAN_EXPRESS.cartType) || type.startsWith("american") -> R.drawable.utils_card_amex
            else -> R.drawable.utils_card_generic
        }
    }

    // ---------------------------------------------------------------------------------------
    // Resources
    // ---------------------------------------------------------------------------------------

    fun getColor(context: Context, @ColorRes res: Int): Int {
        return ContextCompat.getColor(context, res)
    }

    /**
     * The drawable; the resource must exist (callers assign it to non-null backgrounds).
     */
    fun getDrawable(context: Context, @DrawableRes res: Int): Drawable {
        return ContextCompat.getDrawable(context, res)
            ?: throw IllegalArgumentException("No drawable for resource id $res")
    }

    /**
     * The dimension in whole pixels.
     */
    fun getDimen(context: Context, @DimenRes res: Int): Int {
        return context.resources.getDimensionPixelSize(res)
    }

    /**
     * Gotham Rounded Medium when the font asset is there, the platform medium sans otherwise.
     */
    fun getCustomFont(context: Context): Typeface {
        return LMGothamFont.get(context, LMGothamFont.MEDIUM) ?: Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    @Suppress("DEPRECATION")
    fun fromHtml(html: String?): Spanned {
        val source = html ?: ""
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }

    fun getDeviceWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    // ---------------------------------------------------------------------------------------
    // Numbers
    // ---------------------------------------------------------------------------------------

    /**
     * [value] rounded half-up to two decimals, always with two digits and a "." separator, e.g.
     * 12.5 -> "12.50", 3.456 -> "3.46"; null -> "0.00". Callers feed the result to BigDecimal.
     */
    fun roundTwoDecimals(context: Context, value: Double?): String {
        return round(value, "0.00")
    }

    /**
     * As roundTwoDecimals with one decimal, e.g. 4.75 -> "4.8".
     */
    fun roundOneDecimals(context: Context, value: Double?): String {
        return round(value, "0.0")
    }

    private fun round(value: Double?, pattern: String): String {
        val number = value ?: 0.0
        if (number.isNaN() || number.isInfinite()) return DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH)).format(0.0)
        val format = DecimalFormat(pattern, DecimalFormatSymbols(Locale.ENGLISH))
        format.roundingMode = RoundingMode.HALF_UP
        // Going through BigDecimal(String) avoids binary artefacts such as 1.005 -> "1.00".
        return format.format(BigDecimal(number.toString()))
    }

    /**
     * Distance in metres between two points; 0 when any coordinate is missing.
     */
    fun meterDistanceBetweenPoints(lat1: Double?, lng1: Double?, lat2: Double?, lng2: Double?): Float {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return 0f
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lng1, lat2, lng2, result)
        return result[0]
    }

    fun isValidEmail(email: String?): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email!!).matches()
    }

    // ---------------------------------------------------------------------------------------
    // Toasts and dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * A long toast near the top of the screen. Nothing is shown for a null or blank message.
     * [type] is what callers pass: 1 error (also Toast.LENGTH_LONG), 2 success, 3 information,
     * 4 validation; it is logged, the toast looks the same for every type.
     */
    fun showToastOnTop(context: Context, message: String?, type: Int) {
        if (message.isNullOrBlank()) return
        showToast(context, message, type)
    }

    /**
     * As above with a title line above the message.
     */
    fun showToastOnTop(context: Context, title: String, message: String?, type: Int) {
        val text = if (message.isNullOrBlank()) title else "$title\n$message"
        if (text.isBlank()) return
        showToast(context, text, type)
    }

    private fun showToast(context: Context, text: String, type: Int) {
        LMLog.log(TAG, "toast($type): $text")
        val toast = Toast.makeText(context.applicationContext ?: context, text, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, getToastOffset(context))
        toast.show()
    }

    private fun getToastOffset(context: Context): Int {
        return (context.resources.displayMetrics.density * 64).toInt()
    }

    /**
     * A non-cancellable spinner over a transparent window, tinted with the colour resource
     * [strColor]. The caller dismisses it. Returns null when there is no live window to show it
     * in.
     */
    fun showProgressDialog(activity: Context, @ColorRes strColor: Int = R.color.progress_dialog_status): Dialog? {
        val host = findActivity(activity)
        if (host != null && (host.isFinishing || isDestroyed(host))) return null
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val progressBar = ProgressBar(activity)
        progressBar.isIndeterminate = true
        progressBar.indeterminateTintList = ColorStateList.valueOf(getColor(activity, strColor))
        dialog.setContentView(progressBar)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }

    /**
     * The driver-contact dialog: [title] heading, [message] body and one button reading
     * [buttonText]. Its layout (dialog_utils_sms_call) holds every id the callers fill in: a
     * hidden proofNumberHeader block (accountName/proofNo, driverNameValue/mobileValue,
     * tvNameDriver/tvContact), the button okayButton (callContact is its hidden alias) and the
     * close cross. By default the button dismisses the dialog and, when [number] is given, calls
     * it ([isCall]) or opens an SMS to it; callers usually put their own listeners on them.
     */
    fun dialogSMSCall(activity: Context, title: String, buttonText: String, message: String, number: String? = null, isCall: Boolean = false): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_utils_sms_call)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)

        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogTitle), title)
        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogMessage), message)
        setValueToView(dialog.findViewById<TextView>(R.id.okayButton), buttonText)
        setValueToView(dialog.findViewById<TextView>(R.id.callContact), buttonText)

        // okayButton is the one visible button. callContact is a hidden alias that some callers
        // put their listener on; a tap on okayButton then runs that listener.
        val callContact = dialog.findViewById<View>(R.id.callContact)
        dialog.findViewById<View>(R.id.okayButton)?.setOnClickListener {
            if (callContact != null && callContact.hasOnClickListeners()) {
                callContact.callOnClick()
            } else {
                dialog.dismiss()
                if (!number.isNullOrBlank()) {
                    if (isCall) callUser(activity, number) else smsUser(activity, number)
                }
            }
        }
        dialog.findViewById<View>(R.id.cross)?.setOnClickListener { dialog.dismiss() }
        showIfAlive(activity, dialog)
        return dialog
    }

    /**
     * A message dialog with one button: [title] heading, [message] body, btnOk reading
     * [buttonText]. With [extra] a second, highlighted button (uaMessageButton) reads [extra]
     * and btnOk is hidden. A hidden proofNumberHeader block (driver_name, proof_name) is there
     * for callers that show driver details. [cancelable] lets back/outside taps close it.
     * Buttons dismiss the dialog unless a caller replaces their listener.
     */
    fun okayDialog(activity: Context, message: String, buttonText: String, title: String, extra: String? = null, cancelable: Boolean = false): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_utils_okay)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)

        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogTitle), title)
        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogMessage), message)
        setValueToView(dialog.findViewById<TextView>(R.id.btnOk), buttonText)
        val extraButton = dialog.findViewById<TextView>(R.id.uaMessageButton)
        if (extra.isNullOrBlank()) {
            extraButton?.visibility = View.GONE
        } else {
            setValueToView(extraButton, extra)
            extraButton?.visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.btnOk)?.visibility = View.GONE
        }
        dialog.findViewById<View>(R.id.btnOk)?.setOnClickListener { dialog.dismiss() }
        extraButton?.setOnClickListener { dialog.dismiss() }
        showIfAlive(activity, dialog)
        return dialog
    }

    /**
     * Tells a rider being picked up at an airport where to walk: the area's name and
     * description, the picture for their kind of car (taxi or not) and the exit chosen for them
     * ([preferredPickUp], when one matched).
     */
    fun showPreferredPickUpWalk(activity: Context, isTaxi: Int, preferredPickUp: LMLocation?, data: LMAirportPickupResponse.AirportPickupData) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_utils_pickup_walk)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)

        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogTitle), data.name)
        setValueToView(dialog.findViewById<TextView>(R.id.utilsDialogMessage), data.regionDescription)
        val exitView = dialog.findViewById<TextView>(R.id.utilsPickUpExit)
        val exitName = preferredPickUp?.terminalName ?: preferredPickUp?.name ?: preferredPickUp?.address
        if (exitName.isNullOrBlank()) {
            exitView?.visibility = View.GONE
        } else {
            setValueToView(exitView, exitName)
            exitView?.visibility = View.VISIBLE
        }
        val imageUrl = if (isTaxi == 1) data.taxiImage else data.normalImage
        val imageView = dialog.findViewById<ImageView>(R.id.utilsPickUpImage)
        if (imageUrl.isNullOrBlank() || imageView == null) {
            imageView?.visibility = View.GONE
        } else {
            val host = findActivity(activity)
            if (host == null || !(host.isFinishing || isDestroyed(host))) {
                Glide.with(activity).load(imageUrl).into(imageView)
            }
        }
        dialog.findViewById<View>(R.id.btnOk)?.setOnClickListener { dialog.dismiss() }
        showIfAlive(activity, dialog)
    }

    private fun showIfAlive(context: Context, dialog: Dialog) {
        val host = findActivity(context)
        if (host != null && (host.isFinishing || isDestroyed(host))) return
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            LMLog.logError(TAG, "dialog not shown: ${e.message}")
        }
    }

    private fun isDestroyed(activity: Activity): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed
    }

    private fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /**
     * A small bubble with [text] next to [anchor], coloured with [color] (a colour resource);
     * it closes when touched outside.
     */
    fun showToolTip(anchor: View, text: String, @ColorRes color: Int) {
        showToolTipAt(anchor, text, color, Gravity.END)
    }

    /**
     * Bubble under [anchor] in the app's text colour.
     */
    fun showToolTipBottom(anchor: View, text: String) {
        showToolTipAt(anchor, text, R.color.text_color, Gravity.BOTTOM)
    }

    /**
     * Bubble centred under [anchor].
     */
    fun showToolTipCenter(anchor: View?, text: String, @ColorRes color: Int) {
        if (anchor == null) return
        showToolTipAt(anchor, text, color, Gravity.CENTER)
    }

    private fun showToolTipAt(anchor: View, text: String, @ColorRes color: Int, gravity: Int) {
        val context = anchor.context
        val padding = getDimen(context, R.dimen.margin_medium)
        val bubble = TextView(context)
        bubble.text = text
        bubble.setTextColor(getColor(context, R.color.white))
        bubble.setPadding(padding, padding, padding, padding)
        bubble.setBackgroundColor(getColor(context, color))
        bubble.maxWidth = (getDeviceWidth(context) * 0.7f).toInt()
        val popup = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bubble.setOnClickListener { popup.dismiss() }
        if (anchor.windowToken == null) return
        try {
            when (gravity) {
                Gravity.END -> popup.showAsDropDown(anchor, anchor.width, -anchor.height)
                Gravity.CENTER -> {
                    bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                    popup.showAsDropDown(anchor, (anchor.width - bubble.measuredWidth) / 2, 0)
                }
                else -> popup.showAsDropDown(anchor)
            }
        } catch (e: WindowManager.BadTokenException) {
            LMLog.logError(TAG, "tooltip not shown: ${e.message}")
        }
    }

    // ---------------------------------------------------------------------------------------
    // Animations
    // ---------------------------------------------------------------------------------------

    /**
     * Grows [view] from zero to its natural height and makes it VISIBLE.
     */
    fun expand(view: View) {
        expand(view, DEFAULT_DURATION_MS, null)
    }

    fun expand(view: View?, durationMs: Int) {
        expand(view, durationMs, null)
    }

    /**
     * Grows [view] over [durationMs] ms, then calls [callback].
     */
    fun expand(view: View?, durationMs: Int, callback: AnimationEndCallback?) {
        if (view == null) {
            callback?.onAnimationEnd()
            return
        }
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0) View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = view.measuredHeight
        view.layoutParams.height = 1
        view.visibility = View.VISIBLE
        animateHeight(view, 1, targetHeight, durationMs, object : AnimationEndCallback {
            override fun onAnimationEnd() {
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
                callback?.onAnimationEnd()
            }
        })
    }

    /**
     * Expands [layout] and sets [icon] on its [toggle] button (e.g. a "minimise" arrow).
     */
    fun expand(layout: View?, toggle: ImageView?, @DrawableRes icon: Int, callback: AnimationEndCallback? = null) {
        toggle?.setImageResource(icon)
        expand(layout, DEFAULT_DURATION_MS, callback)
    }

    /**
     * Shrinks [view] to nothing and makes it GONE.
     */
    fun collapse(view: View) {
        collapse(view, DEFAULT_DURATION_MS, true, null)
    }

    fun collapse(view: View?, durationMs: Int) {
        collapse(view, durationMs, true, null)
    }

    /**
     * Shrinks [view] over [durationMs] ms; at the end it becomes GONE when [gone] is true,
     * INVISIBLE otherwise, gets its wrap-content height back, and [callback] runs.
     */
    fun collapse(view: View?, durationMs: Int, gone: Boolean, callback: AnimationEndCallback?) {
        if (view == null) {
            callback?.onAnimationEnd()
            return
        }
        val initialHeight = view.measuredHeight
        animateHeight(view, initialHeight, 0, durationMs, object : AnimationEndCallback {
            override fun onAnimationEnd() {
                view.visibility = if (gone) View.GONE else View.INVISIBLE
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.requestLayout()
                callback?.onAnimationEnd()
            }
        })
    }

    /**
     * Collapses [layout] and sets [icon] on its [toggle] button (e.g. an "expand" arrow).
     */
    fun collapse(layout: View?, toggle: ImageView?, @DrawableRes icon: Int, callback: AnimationEndCallback? = null) {
        toggle?.setImageResource(icon)
        collapse(layout, DEFAULT_DURATION_MS, true, callback)
    }

    private const val DEFAULT_DURATION_MS = 300

    private fun animateHeight(view: View, from: Int, to: Int, durationMs: Int, end: AnimationEndCallback) {
        val animator = ValueAnimator.ofInt(from, to)
        animator.duration = durationMs.coerceAtLeast(0).toLong()
        animator.addUpdateListener { animation ->
            view.layoutParams.height = animation.animatedValue as Int
            view.requestLayout()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            private var done = false
            override fun onAnimationEnd(animation: Animator) {
                if (done) return
                done = true
                end.onAnimationEnd()
            }
        })
        animator.start()
    }

    /**
     * Forward transition between registration screens: the new screen slides in from the
     * right while the old one slides out to the left. Call right after startActivity/finish.
     */
    fun setEnterAnimation(activity: Activity) {
        activity.overridePendingTransition(R.anim.utils_slide_in_right, R.anim.utils_slide_out_left)
    }

    /**
     * Highlights the sign-up progress dots up to [step] (1 phone, 2 code, 3 details, 4 payment)
     * in screens that include them (ids utils_step_indicator_1..4); done steps are full, later
     * ones faded.
     */
    fun setBottomIndicator(activity: Activity, step: Int) {
        val ids = intArrayOf(R.id.utils_step_indicator_1, R.id.utils_step_indicator_2, R.id.utils_step_indicator_3, R.id.utils_step_indicator_4)
        for (i in ids.indices) {
            val indicator = activity.findViewById<View>(ids[i]) ?: continue
            val reached = i < step
            indicator.isActivated = reached
            indicator.alpha = if (reached) 1f else 0.3f
        }
    }

    // ---------------------------------------------------------------------------------------
    // Window, keyboard and lists
    // ---------------------------------------------------------------------------------------

    fun hideSoftKeyboard(activity: Context, view: View?) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val token = view?.windowToken ?: findActivity(activity)?.currentFocus?.windowToken ?: return
        manager.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Closes an open spinner drop-down (Spinner has no public call for it; detaching its popup
     * does it).
     */
    fun hideSpinnerDropDown(spinner: Spinner?) {
        if (spinner == null) return
        try {
            val method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
            method.isAccessible = true
            method.invoke(spinner)
        } catch (e: Exception) {
            LMLog.logError(TAG, "hideSpinnerDropDown: ${e.message}")
        }
    }

    /**
     * Sizes a ListView inside a scrolling parent to show all its rows.
     */
    fun setListViewHeightBasedOnChildren(list: ListView?) {
        val adapter = list?.adapter ?: return
        setListViewHeight(list, adapter.count)
    }

    /**
     * Sizes a ListView to show its first [count] rows.
     */
    fun setListViewHeightBasedOnChildrenCount(list: ListView?, count: Int) {
        if (list?.adapter == null) return
        setListViewHeight(list, count)
    }

    private fun setListViewHeight(list: ListView, count: Int) {
        val adapter = list.adapter
        val rows = Math.min(count, adapter.count)
        val width = if (list.width > 0) View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.AT_MOST)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var totalHeight = 0
        for (i in 0 until rows) {
            val item = adapter.getView(i, null, list)
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            totalHeight += item.measuredHeight
        }
        val params = list.layoutParams ?: return
        params.height = totalHeight + list.dividerHeight * Math.max(rows - 1, 0)
        list.layoutParams = params
        list.requestLayout()
    }

    fun changeStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    /**
     * As above, and tints [backButton] (an ImageView) white on the coloured bar, or in the
     * theme colour on a white one.
     */
    fun changeStatusBarColor(window: Window, color: Int, backButton: View?, activity: Context) {
        changeStatusBarColor(window, color)
        if (backButton is ImageView) {
            val tint = if (color == getColor(activity, R.color.white)) getColor(activity, R.color.theme_color) else getColor(activity, R.color.white)
            backButton.setColorFilter(tint)
        }
    }

    /**
     * Where [view] is on screen.
     */
    fun getBoundOfViewOnScreen(view: View, windowManager: WindowManager?): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    // ---------------------------------------------------------------------------------------
    // Device and app
    // ---------------------------------------------------------------------------------------

    /**
     * True when a connected network is reported (or the service is unavailable).
     */
    @Suppress("DEPRECATION")
    fun isAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }

    /**
     * True when the GPS provider is switched on.
     */
    fun gpsStatus(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return try {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * versionName of the installed app, "" when unknown.
     */
    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * Logs the base64 SHA hash of the signing certificate (what Facebook login asks to
     * register).
     */
    @Suppress("DEPRECATION")
    fun getKeyHash(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val signatures = info.signatures ?: return
            for (signature in signatures) {
                val digest = MessageDigest.getInstance("SHA")
                digest.update(signature.toByteArray())
                LMLog.log("KeyHash", Base64.encodeToString(digest.digest(), Base64.NO_WRAP))
            }
        } catch (e: Exception) {
            LMLog.logError("KeyHash", "${e.message}")
        }
    }

    /**
     * "manufacturer model, Android release (API n)".
     */
    fun getDeviceInfo(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    /**
     * A file path for a picked or cropped image: the file itself for file:// URIs, the media
     * store's DATA column when it has one, otherwise a copy in the cache directory.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String {
        if ("file".equals(uri.scheme, true)) {
            return uri.path ?: ""
        }
        try {
            @Suppress("DEPRECATION")
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    val path = cursor.getString(index)
                    if (!path.isNullOrEmpty()) return path
                }
            }
        } catch (e: Exception) {
            LMLog.logError(TAG, "getRealPathFromURI: ${e.message}")
        }
        return try {
            val target = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
            target.absolutePath
        } catch (e: IOException) {
            uri.path ?: ""
        }
    }

    /**
     * The dial-code list (JSON array of {name, dial_code, code, flag}) from the asset
     * COUNTRY_CODES_ASSET; a built-in short list when the asset is missing.
     */
    fun loadJSONFromAsset(context: Context): String? {
        return try {
            context.assets.open(COUNTRY_CODES_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: IOException) {
            LMLog.logError(TAG, "loadJSONFromAsset: ${e.message}")
            DEFAULT_COUNTRY_CODES
        }
    }

    private const val DEFAULT_COUNTRY_CODES = "[" +
            "{\"name\":\"Switzerland\",\"dial_code\":\"+41\",\"code\":\"CH\",\"flag\":\"flags/CH.png\"}," +
            "{\"name\":\"France\",\"dial_code\":\"+33\",\"code\":\"FR\",\"flag\":\"flags/FR.png\"}," +
            "{\"name\":\"Germany\",\"dial_code\":\"+49\",\"code\":\"DE\",\"flag\":\"flags/DE.png\"}," +
            "{\"name\":\"United Arab Emirates\",\"dial_code\":\"+971\",\"code\":\"AE\",\"flag\":\"flags/AE.png\"}," +
            "{\"name\":\"United Kingdom\",\"dial_code\":\"+44\",\"code\":\"GB\",\"flag\":\"flags/GB.png\"}," +
            "{\"name\":\"United States\",\"dial_code\":\"+1\",\"code\":\"US\",\"flag\":\"flags/US.png\"}" +
            "]"

    /**
     * Logs the user out locally: wipes LMPreference (user, session, trip state) but keeps the
     * chosen language and country, so the app does not fall back to English. The API token,
     * language code and base URLs live in LMUserAuthPreference and are not touched.
     */
    fun clearPreferance(context: Context) {
        val languageName = LMPreference.getSelectedLanguageName(context)
        val country = LMPreference.getUserCountry(context)
        LMPreference.getSharedPreferences(context).edit().clear().commit()
        LMPreference.setSelectedLanguageName(context, languageName)
        LMPreference.setUserCountry(context, country)
    }

    /**
     * Stores the user's notification settings (whatever shape the server sends) as JSON in
     * LMPreference; a String is stored as it is.
     */
    fun setNotificationPreference(context: Context, preferences: Any) {
        val value = preferences as? String ?: Gson().toJson(preferences)
        LMPreference.setNotificationPreference(context, value)
    }

    // ---------------------------------------------------------------------------------------
    // Language
    // ---------------------------------------------------------------------------------------

    /**
     * A context whose resources use [language] (a code like "fr"); also makes it the default
     * locale. For Application.attachBaseContext and configuration changes.
     */
    @Suppress("DEPRECATION")
    fun setAppLanguage(context: Context, language: String): Context {
        val locale = Locale(language.ifBlank { LMUserAuthPreference.DEFAULT_LANGUAGE_CODE })
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createConfigurationContext(configuration)
        } else {
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            context
        }
    }

    /**
     * Switches the resources of [context] (and the application's) to [language] in place, so
     * strings loaded afterwards are in that language.
     */
    @Suppress("DEPRECATION")
    fun setLanguage(context: Context, language: String) {
        val locale = Locale(language.ifBlank { LMUserAuthPreference.DEFAULT_LANGUAGE_CODE })
        Locale.setDefault(locale)
        val targets = linkedSetOf(context.resources, context.applicationContext?.resources ?: context.resources)
        for (resources in targets) {
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    /**
     * Language name as stored by the language screens -> code: "English" -> "en", "French" ->
     * "fr", "German" -> "de"; a code is returned as it is; anything else -> "en".
     */
    fun getLanguageCodes(language: String?): String {
        return when (language?.trim()?.lowercase(Locale.ROOT)) {
            "english", "en", "anglais", "englisch" -> "en"
            "french", "fr", "français", "francais", "französisch" -> "fr"
            "german", "de", "deutsch", "allemand" -> "de"
            else -> LMUserAuthPreference.DEFAULT_LANGUAGE_CODE
        }
    }

    /**
     * The language's own name for display ("English", "Français", "Deutsch"), from a name or a
     * code.
     */
    fun getLanguageForDisplay(context: Context, language: String?): String {
        return when (getLanguageCodes(language)) {
            "fr" -> context.getString(R.string.utils_language_french)
            "de" -> context.getString(R.string.utils_language_german)
            else -> context.getString(R.string.utils_language_english)
        }
    }

    @DrawableRes
    fun getLanguageFlagDrawable(language: String?): Int {
        return when (getLanguageCodes(language)) {
            "fr" -> R.drawable.french_lang
            "de" -> R.drawable.german_lang
            else -> R.drawable.english_lang
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dates
    // ---------------------------------------------------------------------------------------

    /**
     * Re-formats [date] from [inFormat] to [outFormat] (same time zone), e.g.
     * "2024-03-05 14:30:00", "yyyy-MM-dd kk:mm:ss", "dd MMM yyyy" -> "05 Mar 2024". Returns ""
     * for null or unparsable input. Month names follow the app language.
     */
    fun getDate(context: Context, date: String?, inFormat: String, outFormat: String): String {
        if (date.isNullOrBlank()) return ""
        return try {
            val parsed = SimpleDateFormat(inFormat, Locale.ENGLISH).parse(date) ?: return ""
            SimpleDateFormat(outFormat, Locale.getDefault()).format(parsed)
        } catch (e: ParseException) {
            LMLog.logError(TAG, "getDate: cannot parse $date as $inFormat")
            ""
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    /**
     * Day numbers "01".."31" for the date-of-birth picker.
     */
    fun getDate(): List<String> {
        return (1..31).map { String.format(Locale.ENGLISH, "%02d", it) }
    }

    /**
     * Month numbers "01".."12".
     */
    fun getMonth(): List<String> {
        return (1..12).map { String.format(Locale.ENGLISH, "%02d", it) }
    }

    /**
     * Years from this year back 100 years, newest first.
     */
    fun getYear(): List<String> {
        val current = Calendar.getInstance().get(Calendar.YEAR)
        return (current downTo current - 100).map { it.toString() }
    }

    fun getDateString(context: Context, cal: Calendar, format: String): String? {
        return SimpleDateFormat(format, Locale.getDefault()).format(cal.time)
    }

    /**
     * [millis] (epoch ms) in [format], "" when null.
     */
    fun getForMattedDate(context: Context, millis: Long?, format: String): String {
        if (millis == null) return ""
        return SimpleDateFormat(format, Locale.getDefault()).format(Date(millis))
    }

    /**
     * Converts a UTC date string in [format] to the device's time zone, same format; the input
     * unchanged when it cannot be parsed.
     */
    fun getTimeZoneDate(date: String?, format: String): String? {
        if (date.isNullOrBlank()) return date
        return try {
            val utc = SimpleDateFormat(format, Locale.ENGLISH)
            utc.timeZone = TimeZone.getTimeZone("UTC")
            val parsed = utc.parse(date) ?: return date
            val local = SimpleDateFormat(format, Locale.ENGLISH)
            local.timeZone = TimeZone.getDefault()
            local.format(parsed)
        } catch (e: ParseException) {
            date
        }
    }

    /**
     * Milliseconds from [d1] to [d2] (positive when d2 is later).
     */
    fun getDiffTime(d1: Date, d2: Date): Long {
        return d2.time - d1.time
    }

    /**
     * Whole minutes from [from] to [to], both "dd MMM yyyy kk:mm" in the default locale (as
     * getDate and getDateString produce them); 0 when either cannot be read.
     */
    fun totalElapsedMinutes(from: String?, to: String?): Long {
        if (from.isNullOrBlank() || to.isNullOrBlank()) return 0
        val format = SimpleDateFormat(ELAPSED_FORMAT, Locale.getDefault())
        return try {
            val start = format.parse(from) ?: return 0
            val end = format.parse(to) ?: return 0
            TimeUnit.MILLISECONDS.toMinutes(end.time - start.time)
        } catch (e: ParseException) {
            0
        }
    }

    private const val ELAPSED_FORMAT = "dd MMM yyyy kk:mm"

    /**
     * The clock time [seconds] from now, in the device's 12/24-hour style.
     */
    fun getArrivalTime(context: Context, seconds: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, seconds)
        return android.text.format.DateFormat.getTimeFormat(context).format(calendar.time)
    }

    // ---------------------------------------------------------------------------------------
    // Places
    // ---------------------------------------------------------------------------------------

    /**
     * An LMLocation from one Google geocoding result: its formatted address, coordinates
     * ([latLng] when given, the result's geometry otherwise), and city and country code from the
     * address components. The result is read through its JSON names, so any model class that
     * maps the Google reply works. Null when there are no coordinates.
     */
    fun getLocationFromGeoCoder(result: Any?, latLng: LatLng? = null): LMLocation? {
        if (result == null) return null
        val json: JsonElement = try {
            Gson().toJsonTree(result)
        } catch (e: Exception) {
            return null
        }
        if (!json.isJsonObject) return null
        val obj = json.asJsonObject
        val location = LMLocation()
        val address = stringOf(obj, "formatted_address") ?: stringOf(obj, "formattedAddress")
        location.address = address
        location.name = address?.substringBefore(",")?.trim()

        var lat = latLng?.latitude
        var lng = latLng?.longitude
        if (lat == null || lng == null) {
            val point = obj.getAsJsonObjectOrNull("geometry")?.getAsJsonObjectOrNull("location")
            lat = point?.let { doubleOf(it, "lat") }
            lng = point?.let { doubleOf(it, "lng") }
        }
        if (lat == null || lng == null) return null
        location.latitude = lat
        location.longitude = lng

        val components = obj.get("address_components") ?: obj.get("addressComponents")
        if (components != null && components.isJsonArray) {
            for (component in components.asJsonArray) {
                if (!component.isJsonObject) continue
                val c = component.asJsonObject
                val types = c.get("types")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: continue
                if (types.contains("locality") && location.city == null) {
                    location.city = stringOf(c, "long_name") ?: stringOf(c, "longName")
                }
                if (types.contains("country")) {
                    location.countryCode = stringOf(c, "short_name") ?: stringOf(c, "shortName")
                }
            }
        }
        return location
    }

    private fun JsonObject.getAsJsonObjectOrNull(name: String): JsonObject? {
        val element = get(name) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun stringOf(obj: JsonObject, name: String): String? {
        val element = obj.get(name) ?: return null
        return if (element.isJsonPrimitive) element.asString else null
    }

    private fun doubleOf(obj: JsonObject, name: String): Double? {
        val element = obj.get(name) ?: return null
        return try {
            if (element.isJsonPrimitive) element.asDouble else null
        } catch (e: NumberFormatException) {
            null
        }
    }

    /**
     * An LMLocation from a HERE autosuggest item: the title as name, the address label as
     * address.
     */
    fun getLocationFromGeoCoderHere(result: LMHerePlaceResponse.HerePlaceResult): LMLocation {
        val location = LMLocation()
        location.name = result.title
        location.address = result.address?.label ?: result.title
        location.city = result.address?.city
        location.countryCode = result.address?.countryCode
        location.latitude = result.position?.lat
        location.longitude = result.position?.lng
        return location
    }

    /**
     * An LMLocation from a HERE (reverse) geocode item (coordinates null when the item has
     * none).
     */
    fun getLocationFromGeoCoderHere(item: LMPlaceGeocodeResponse.PlaceGeocodeItem): LMLocation {
        val lat = item.position?.lat
        val lng = item.position?.lng
        val location = LMLocation()
        location.name = item.title
        location.address = item.address?.label ?: item.title
        location.city = item.address?.city
        location.countryCode = item.address?.countryCode
        location.latitude = lat
        location.longitude = lng
        return location
    }

    /**
     * The stops of a route map (key = position, 0 = pick-up, highest = drop-off) as a list in
     * key order.
     */
    fun getPlaceList(map: HashMap<Int, LMLocation>?): ArrayList<LMLocation> {
        val list = ArrayList<LMLocation>()
        if (map == null) return list
        for (key in map.keys.sorted()) {
            map[key]?.let { list.add(it) }
        }
        return list
    }

    /**
     * Gives every stop the pin for its place in the route: the first the pick-up pin, the last
     * the drop-off pin, the ones between the via pin. Returns the same map (a new empty one for
     * null).
     */
    fun getPinAddedMap(map: HashMap<Int, LMLocation>?, context: Context): HashMap<Int, LMLocation> {
        if (map == null) return HashMap()
        val keys = map.keys.sorted()
        for ((index, key) in keys.withIndex()) {
            val location = map[key] ?: continue
            location.pin = when {
                index == 0 -> R.drawable.pickup_field_pin
                index == keys.size - 1 -> R.drawable.dropoff_icon_trip
                else -> R.drawable.via_point
            }
        }
        return map
    }

    /**
     * A new map with the keys renumbered 0, 1, 2... in their current order, closing the gaps a
     * removal leaves (empty for null).
     */
    fun reArrangeMap(map: HashMap<Int, LMLocation>?): HashMap<Int, LMLocation> {
        if (map == null) return HashMap()
        val result = HashMap<Int, LMLocation>()
        var position = 0
        for (key in map.keys.sorted()) {
            val location = map[key] ?: continue
            result[position++] = location
        }
        return result
    }

    // ---------------------------------------------------------------------------------------
    // Mail, phone, sharing, notifications
    // ---------------------------------------------------------------------------------------

    /**
     * The trip facts a support mail needs (id, date, route, driver, car), one per line; only the
     * facts present are listed.
     */
    fun getEmailBody(trip: LMTripDetailsResponse.Data?, context: Context): String {
        if (trip == null) return ""
        val lines = ArrayList<String>()
        trip.id?.let { lines.add("Trip ID: $it") }
        trip.bookingTime?.let { lines.add("Date: $it") }
        (trip.pickUp?.address ?: trip.pickUp?.name)?.let { lines.add("Pick-up: $it") }
        trip.via?.forEach { via -> (via.address ?: via.name)?.let { lines.add("Via: $it") } }
        (trip.dropOff?.address ?: trip.dropOff?.name)?.let { lines.add("Drop-off: $it") }
        trip.driver?.let { driver ->
            val name = driver.name ?: listOfNotNull(driver.fName, driver.lName).joinToString(" ")
            if (name.isNotBlank()) lines.add("Driver: $name")
        }
        trip.vehicle?.let { vehicle ->
            val car = listOfNotNull(vehicle.name, vehicle.plateNumber).joinToString(" ")
            if (car.isNotBlank()) lines.add("Vehicle: $car")
        }
        return lines.joinToString("\n", postfix = if (lines.isEmpty()) "" else "\n\n")
    }

    /**
     * Opens the mail app with [to], [subject] and [body] filled in.
     */
    fun sendMail(context: Context, to: String?, subject: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        if (!to.isNullOrBlank()) intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        startSafely(context, Intent.createChooser(intent, subject))
    }

    /**
     * Opens the dialer with [number] (the user presses call).
     */
    fun callUser(context: Context, number: String?) {
        if (number.isNullOrBlank()) return
        startSafely(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", ""))))
    }

    /**
     * Opens the SMS app addressed to [number].
     */
    fun smsUser(context: Context, number: String?) {
        if (number.isNullOrBlank()) return
        startSafely(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number.replace(" ", ""))))
    }

    /**
     * The system share sheet with [message] as plain text.
     */
    fun shareIntent(context: Context, message: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, message ?: "")
        startSafely(context, Intent.createChooser(intent, null))
    }

    private fun startSafely(context: Context, intent: Intent) {
        if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LMLog.logError(TAG, "no app for ${intent.action}")
        }
    }

    /**
     * Posts a notification that fires [pendingIntent] when tapped, under [id] (a later one with
     * the same id replaces it). [image] is an image URL the push carried; it is not downloaded
     * here.
     */
    fun showNotification(context: Context, pendingIntent: PendingIntent, title: String?, body: String?, image: String?, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        ensureChannel(context, manager)
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
            .setContentTitle(if (title.isNullOrEmpty()) context.applicationInfo.loadLabel(context.packageManager) else title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
        manager.notify(id, builder.build())
    }

    /**
     * As above for an activity [intent]; the notification id comes from the time so several
     * can stand together.
     */
    fun showNotification(context: Context, intent: Intent, title: String?, body: String?, image: String?) {
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags = flags or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, id, intent, flags)
        showNotification(context, pendingIntent, title, body, image, id)
    }

    fun cancelNotification(context: Context, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(id)
    }

    private fun ensureChannel(context: Context, manager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.utils_notification_channel), NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
    }
}
