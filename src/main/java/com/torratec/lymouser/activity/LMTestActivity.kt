/*
 * Shows the chat test layout with no behavior beyond what the base activity provides.
 */
package com.torratec.lymouser.activity

import android.os.Bundle

import com.torratec.lymouser.R

class LMTestActivity: LMBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_test)
    }

}
