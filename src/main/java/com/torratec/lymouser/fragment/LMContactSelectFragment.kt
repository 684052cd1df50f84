package com.torratec.lymouser.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratec.lymouser.R

/**
 * Only inflates the contact list layout. Permission, toast and progress helpers come from
 * LMBaseFragment.
 */
class LMContactSelectFragment : LMBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }
}
