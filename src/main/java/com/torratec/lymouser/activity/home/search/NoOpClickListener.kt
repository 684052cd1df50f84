/*
 * A single shared click listener whose click handler does nothing at all.
 */
package com.torratec.lymouser.activity.home.search

import android.view.View

internal class NoOpClickListener private constructor() : View.OnClickListener {
    override fun onClick(v: View) {}

    companion object {
        val instance = NoOpClickListener()
    }
}
