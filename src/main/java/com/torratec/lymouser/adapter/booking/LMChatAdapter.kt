package com.torratec.lymouser.adapter.booking

import android.content.Context

/**
 * Declares a chat adapter class that takes an optional Context.
 */
class LMChatAdapter(mContext: Context?)
