package com.torratec.lymouser.app

/**
 * Process-wide constants and the one-shot flags screens use to tell each other that something
 * changed (set by the screen that made the change, read and cleared by the one that must refresh).
 * The flags live only in memory and start false after every process start.
 */
object LMConstants {

    /** Default of LMPreference.isHere: false = Google for places, geocoding and ETA; true = HERE. */
    const val IS_HERE: Boolean = false

    /** Bundle key of the group id handed to the payment-method screen. */
    const val GROUP_ID: String = "GROUP_ID"

    /** Colour of the part of a route polyline already travelled (opaque grey). */
    const val GRAY_COLOR: Int = 0xFF9E9E9E.toInt()

    /** A group's or the personal account's details changed. */
    @JvmStatic
    var ACCOUNT_UPDATED: Boolean = false

    /** A card was added or edited; the payment lists reload. */
    @JvmStatic
    var CARD_ADDED: Boolean = false

    /** A card was added (not just edited). */
    @JvmStatic
    var NEW_CARD_ADDED: Boolean = false

    /** The user chose to pay cash. */
    @JvmStatic
    var USER_CASH_ENABLED: Boolean = false

    /** Contacts were picked in the contact selector. */
    @JvmStatic
    var CONTACT_SELECTED: Boolean = false

    /** A family/business group was created. */
    @JvmStatic
    var GROUP_CREATED: Boolean = false

    /** An invitation was accepted or rejected. */
    @JvmStatic
    var INVITES_UPDATED: Boolean = false

    /** The profile (name, phone, picture...) changed. */
    @JvmStatic
    var PROFILE_UPDATED: Boolean = false

    /** The chat of the current trip has been read. */
    @JvmStatic
    var IS_CHAT_READ: Boolean = false

    /** The trip screen's finish was already requested, so it is not requested twice. */
    @JvmStatic
    var isFinishActivityCalled: Boolean = false

    /**
     * Same flag as isFinishActivityCalled under the other name some callers use. Its JVM setter
     * is renamed because isFinishActivityCalled already owns setFinishActivityCalled.
     */
    @JvmStatic
    var finishActivityCalled: Boolean
        @JvmName("getFinishActivityCalledAlias")
        get() = isFinishActivityCalled
        @JvmName("setFinishActivityCalledAlias")
        set(value) {
            isFinishActivityCalled = value
        }
}
