package com.torratec.lymouser.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A spinner that reports when its drop-down opens and closes, so screens can flip the arrow icon
 * next to it. Opening is seen in [performClick]; closing is seen when the window gets its focus
 * back from the popup.
 */
class LMSpinner : AppCompatSpinner {

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened(spin: Spinner)
        fun onSpinnerClosed(spin: Spinner)
    }

    private var listener: OnSpinnerEventsListener? = null
    private var openInitiated = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setSpinnerEventsListener(onSpinnerEventsListener: OnSpinnerEventsListener?) {
        listener = onSpinnerEventsListener
    }

    override fun performClick(): Boolean {
        openInitiated = true
        listener?.onSpinnerOpened(this)
        return super.performClick()
    }

    /**
     * True between an open and the matching close.
     */
    fun hasBeenOpened(): Boolean = openInitiated

    /**
     * Reports the close once; safe to call when the drop-down is already closed.
     */
    fun performClosedEvent() {
        if (!openInitiated) return
        openInitiated = false
        listener?.onSpinnerClosed(this)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (openInitiated && hasWindowFocus) {
            performClosedEvent()
        }
    }

    override fun onDetachedFromWindow() {
        // The popup goes away with the window; tell the listener so its icon is reset.
        performClosedEvent()
        super.onDetachedFromWindow()
    }
}
