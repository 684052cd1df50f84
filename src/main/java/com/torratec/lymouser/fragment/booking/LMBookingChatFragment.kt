/*
 * Declares a fragment on the shared base fragment that adds no behaviour of its own.
 */
package com.torratec.lymouser.fragment.booking

import com.torratec.lymouser.fragment.LMBaseFragment

class LMBookingChatFragment : LMBaseFragment() {
 }
