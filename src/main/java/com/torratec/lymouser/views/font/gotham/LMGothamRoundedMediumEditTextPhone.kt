package com.torratec.lymouser.views.font.gotham

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import com.torratec.lymouser.R

/**
 * A numeric Gotham Rounded Medium field that can format its input with a mask, as used for the
 * phone number and the card expiry ("##/##": the user types 0327 and sees 03/27).
 *
 * In the mask every '#' is a digit slot and any other character is a literal inserted by the
 * field. The mask comes from the XML attribute `app:lmMask` or from [mask]. Literals are only
 * added once a digit follows them, so deleting never gets stuck on a separator.
 */
class LMGothamRoundedMediumEditTextPhone : LMGothamRoundedMediumEditText {

    private var formatting = false

    /**
     * The input mask, or null for a plain field. Setting it reformats the current text.
     */
    var mask: String? = null
        set(value) {
            field = if (value.isNullOrEmpty()) null else value
            applyMask()
        }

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
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.LMGothamRoundedMediumEditTextPhone)
            try {
                mask = array.getString(R.styleable.LMGothamRoundedMediumEditTextPhone_lmMask)
            } finally {
                array.recycle()
            }
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!formatting && mask != null && s != null) {
                    val formatted = format(s.toString())
                    if (formatted != s.toString()) {
                        formatting = true
                        s.replace(0, s.length, formatted)
                        formatting = false
                    }
                }
            }
        })
    }

    private fun applyMask() {
        val currentMask = mask ?: return
        inputType = InputType.TYPE_CLASS_PHONE
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(currentMask.length))
        val current = text?.toString() ?: ""
        val formatted = format(current)
        if (formatted != current) setText(formatted)
    }

    /**
     * Places the digits of [input] into the mask's slots; extra digits are dropped.
     */
    private fun format(input: String): String {
        val currentMask = mask ?: return input
        val out = StringBuilder()
        val pending = StringBuilder()
        var i = 0
        for ((pos, m) in currentMask.withIndex()) {
            if (m == '#') {
                while (i < input.length && !input[i].isDigit()) i++
                if (i >= input.length) break
                out.append(pending).append(input[i])
                pending.setLength(0)
                i++
            } else {
                if (i == pos && i < input.length && input[i] == m) i++
                pending.append(m)
            }
        }
        return out.toString()
    }

    /**
     * The typed value without the mask's literals or any spacing: "03/27" gives "0327", "+41 79 123"
     * gives "4179123". Without a mask, every letter and digit of the text is kept.
     */
    val rawText: String
        get() {
            val value = text?.toString() ?: ""
            return if (mask != null) value.filter { it.isDigit() } else value.filter { it.isLetterOrDigit() }
        }
}
