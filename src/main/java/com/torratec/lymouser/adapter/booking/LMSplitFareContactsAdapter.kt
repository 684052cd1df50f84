package com.torratec.lymouser.adapter.booking

/**
 * Declares the split-fare contacts adapter class, which has no members.
 */
class LMSplitFareContactsAdapter
