package com.torratec.lymouser.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Hands the text of an EditText to [delegate] only once typing has paused for DELAY_MS, so a
 * burst of keystrokes costs one search. The callback runs on the main thread.
 */
class LMThrottledSearch(private val activity: Activity, private val delegate: Delegate) {

    interface Delegate {
        fun onThrottledSearch(searchTerm: String)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    /**
     * Starts watching [editText]; returns this so it can be chained on the constructor.
     */
    fun attachTo(editText: EditText): LMThrottledSearch {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                schedule(s?.toString() ?: "")
            }
        })
        return this
    }

    private fun schedule(searchTerm: String) {
        pending?.let { handler.removeCallbacks(it) }
        val runnable = Runnable {
            pending = null
            // Nothing is delivered once the screen is going away.
            if (!activity.isFinishing) {
                delegate.onThrottledSearch(searchTerm)
            }
        }
        pending = runnable
        handler.postDelayed(runnable, DELAY_MS)
    }

    companion object {
        private const val DELAY_MS = 500L
    }
}
