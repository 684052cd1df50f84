package com.torratec.lymouser.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.torratec.lymouser.R
import com.torratec.lymouser.views.font.LMGothamFont

/**
 * One-time-password input: a single numeric field drawn as a row of boxes (6 by default), one digit
 * per box. The box that takes the next digit is outlined in the active colour. When the last box is
 * filled the [OTPReadComplete] listener is told, so the screen can enable its submit button.
 *
 * XML attributes: app:otpLength, app:otpBoxColor, app:otpBoxActiveColor, app:otpTextColor.
 */
class OtpView : AppCompatEditText {

    /**
     * Told each time the code reaches its full length.
     */
    interface OTPReadComplete {
        fun onComplete()
    }

    private var otpLength = 6
    private var boxColor = 0
    private var boxActiveColor = 0
    private var otpReadComplete: OTPReadComplete? = null

    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val boxRect = RectF()
    private var boxSize = 0
    private var boxGap = 0

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        boxColor = ContextCompat.getColor(context, R.color.views_box_inactive)
        boxActiveColor = ContextCompat.getColor(context, R.color.views_box_active)
        var textColor = ContextCompat.getColor(context, R.color.views_text_dark)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.OtpView)
            try {
                otpLength = array.getInt(R.styleable.OtpView_otpLength, otpLength).coerceAtLeast(1)
                boxColor = array.getColor(R.styleable.OtpView_otpBoxColor, boxColor)
                boxActiveColor = array.getColor(R.styleable.OtpView_otpBoxActiveColor, boxActiveColor)
                textColor = array.getColor(R.styleable.OtpView_otpTextColor, textColor)
            } finally {
                array.recycle()
            }
        }
        boxSize = resources.getDimensionPixelSize(R.dimen.views_otp_box_size)
        boxGap = resources.getDimensionPixelSize(R.dimen.views_otp_box_gap)
        boxPaint.strokeWidth = resources.displayMetrics.density * 1.5f

        setTextColor(textColor)
        background = null
        isCursorVisible = false
        isLongClickable = false
        gravity = Gravity.CENTER
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(otpLength))
        LMGothamFont.apply(this, LMGothamFont.MEDIUM)

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                invalidate()
                if (s != null && s.length == otpLength) {
                    otpReadComplete?.onComplete()
                }
            }
        })
    }

    /**
     * The digits typed so far ("" when empty).
     */
    @get:JvmName("otpValue")
    val otp: String
        get() = text?.toString() ?: ""

    /**
     * Same as [otp], for callers that use the getter form.
     */
    fun getOtp(): String = otp

    fun setOtpReadComplete(listener: OTPReadComplete?) {
        otpReadComplete = listener
    }

    /**
     * Empties every box; the next digit goes into the first one.
     */
    fun clearOtp() {
        setText("")
    }

    /**
     * Focuses the field and opens the soft keyboard on it.
     */
    fun showKeyBoard() {
        requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Digits are only ever added or removed at the end.
        val length = text?.length ?: 0
        if (selStart != length || selEnd != length) {
            setSelection(length)
            return
        }
        super.onSelectionChanged(selStart, selEnd)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The text layout is still built (the editor relies on it), but the size is the row of boxes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val wanted = otpLength * boxSize + (otpLength - 1) * boxGap + paddingLeft + paddingRight
        val wantedHeight = boxSize + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(wanted, widthMeasureSpec),
            resolveSize(wantedHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val value = otp
        val contentWidth = width - paddingLeft - paddingRight
        val gap = boxGap.toFloat()
        // Boxes shrink when the view is narrower than wanted, and are centred when it is wider.
        val size = minOf(boxSize.toFloat(), (contentWidth - gap * (otpLength - 1)) / otpLength,
            (height - paddingTop - paddingBottom).toFloat())
        val rowWidth = size * otpLength + gap * (otpLength - 1)
        var left = paddingLeft + (contentWidth - rowWidth) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        val corner = size / 8f
        val textPaint = paint
        textPaint.color = currentTextColor
        for (i in 0 until otpLength) {
            boxRect.set(left, top, left + size, top + size)
            val active = isFocused && (i == value.length || (value.length == otpLength && i == otpLength - 1))
            boxPaint.color = if (active || i < value.length) boxActiveColor else boxColor
            canvas.drawRoundRect(boxRect, corner, corner, boxPaint)
            if (i < value.length) {
                val digit = value[i].toString()
                val x = boxRect.centerX() - textPaint.measureText(digit) / 2f
                val y = boxRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
                canvas.drawText(digit, x, y, textPaint)
            }
            left += size + gap
        }
    }
}
