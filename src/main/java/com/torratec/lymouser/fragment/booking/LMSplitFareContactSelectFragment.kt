/*
 * Supplies only the view for picking split fare contacts: it inflates its layout without attaching
 * it to the container and leaves everything else to the base fragment.
 */
package com.torratec.lymouser.fragment.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratec.lymouser.R
import com.torratec.lymouser.fragment.LMBaseFragment

class LMSplitFareContactSelectFragment : LMBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_split_fare_contact_select, container, false)
    }

}
