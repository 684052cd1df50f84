package com.torratec.lymouser.adapter.contact

/**
 * Declares no members or constructor parameters, so instances hold no state.
 */
class LMSelectedContactsAdapter
