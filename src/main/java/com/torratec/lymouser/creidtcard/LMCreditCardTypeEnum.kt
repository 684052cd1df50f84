package com.torratec.lymouser.creidtcard

/**
 * Card brands the card form recognises. cartType is the brand name as the card field reports it
 * and as the payment provider names the variant, compared ignoring case.
 */
enum class LMCreditCardTypeEnum(val cartType: String) {
    VISA("visa"),
    MASTERCARD("mc"),
    AMERICAN_EXPRESS("amex"),
    DISCOVER("discover"),
    DINERS("diners"),
    JCB("jcb"),
    MAESTRO("maestro"),
    UNKNOWN("unknown")
}
