package com.torratec.lymouser.views.font

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import com.torratec.lymouser.creidtcard.LMCreditCardTypeEnum
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditText

/**
 * Card number field (Gotham Rounded Medium). While the user types, the digits are grouped with
 * spaces (4-4-4-4, or 4-6-5 for American Express) and the card network is recognised from the
 * leading digits. [creditCardNumber] gives the bare digits for the payment SDK.
 *
 * Text that is not made of digits, spaces and dashes (e.g. the masked "**** **** **** 1234" shown
 * when editing a saved card) is left as it is.
 */
class LMCreditCardEditText : LMGothamRoundedMediumEditText {

    private var formatting = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        if (inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT) {
            inputType = InputType.TYPE_CLASS_PHONE
        }
        // 19 digits plus their separators.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_DIGITS + MAX_DIGITS / 4))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (formatting || s == null) return
                val value = s.toString()
                if (!value.all { it.isDigit() || it == ' ' || it == '-' }) return
                val formatted = format(value.filter { it.isDigit() })
                if (formatted != value) {
                    formatting = true
                    s.replace(0, s.length, formatted)
                    formatting = false
                }
            }
        })
    }

    /**
     * The card number without spaces or dashes ("" when empty).
     */
    @get:JvmName("creditCardNumberValue")
    val creditCardNumber: String
        get() = (text?.toString() ?: "").filter { it.isDigit() }

    /**
     * Same as [creditCardNumber], for callers that use the getter form.
     */
    fun getCreditCardNumber(): String = creditCardNumber

    /**
     * The recognised card network as its LMCreditCardTypeEnum.cartType, or null while the leading
     * digits match no known network.
     */
    val typeOfSelectedCreditCard: String?
        get() = detectType(creditCardNumber)

    /**
     * Shows a drawable (e.g. the card network logo) at the start of the field, keeping the others.
     */
    fun showLeftDrawable(drawable: Drawable?) {
        val current = compoundDrawables
        setCompoundDrawablesWithIntrinsicBounds(drawable, current[1], current[2], current[3])
    }

    private fun format(digits: String): String {
        val clipped = if (digits.length > MAX_DIGITS) digits.substring(0, MAX_DIGITS) else digits
        val groups = if (isAmex(clipped)) intArrayOf(4, 6, 5) else intArrayOf(4, 4, 4, 4, 3)
        val out = StringBuilder()
        var index = 0
        for (size in groups) {
            if (index >= clipped.length) break
            if (out.isNotEmpty()) out.append(' ')
            val end = minOf(index + size, clipped.length)
            out.append(clipped, index, end)
            index = end
        }
        if (index < clipped.length) out.append(clipped, index, clipped.length)
        return out.toString()
    }

    companion object {
        private const val MAX_DIGITS = 19

        private fun isAmex(digits: String) = digits.startsWith("34") || digits.startsWith("37")

        private fun prefix(digits: String, length: Int): Int =
            if (digits.length >= length) digits.substring(0, length).toInt() else -1

        /**
         * Recognises the network from the issuer prefix of [digits].
         */
        fun detectType(digits: String): String? {
            if (digits.isEmpty()) return null
            val p2 = prefix(digits, 2)
            val p3 = prefix(digits, 3)
            val p4 = prefix(digits, 4)
            return when {
                isAmex(digits) -> cartType("AMERICAN_EXPRESS")
                digits.startsWith("4") -> cartType("VISA")
                p2 in 51..55 || p4 in 2221..2720 -> cartType("MASTERCARD", "MASTER_CARD", "MASTER")
                p4 == 6011 || p2 == 65 || p3 in 644..649 -> cartType("DISCOVER")
                p2 == 36 || p2 == 38 || p3 in 300..305 -> cartType("DINERS_CLUB", "DINERS", "DINERSCLUB")
                p4 in 3528..3589 -> cartType("JCB")
                p2 == 62 -> cartType("UNIONPAY", "UNION_PAY", "CHINA_UNION_PAY")
                p2 == 50 || p2 in 56..58 || p2 == 63 || p2 == 67 -> cartType("MAESTRO")
                else -> null
            }
        }

        /**
         * The cartType of the first enum constant with one of these names; the lower-case first
         * name when the enum has none of them.
         */
        private fun cartType(vararg names: String): String {
            for (name in names) {
                LMCreditCardTypeEnum.values().firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { type ->
                    val value: String? = type.cartType
                    if (value != null) return value
                }
            }
            return names[0].lowercase()
        }
    }
}
