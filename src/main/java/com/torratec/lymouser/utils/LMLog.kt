package com.torratec.lymouser.utils

import android.util.Log

/**
 * Thin wrapper over android.util.Log so that all app logging can be switched off in one place.
 */
object LMLog {

    private const val DEFAULT_TAG = "LMLog"
    private const val INSTA_BUG_TAG = "InstaBug"

    /**
     * When false every method here is a no-op.
     */
    private const val isLoggingEnabled: Boolean = true

    @JvmStatic
    fun log(tag: String, message: String) {
        if (isLoggingEnabled) Log.d(tag, message)
    }

    @JvmStatic
    fun logError(tag: String, message: String) {
        if (isLoggingEnabled) Log.e(tag, message)
    }

    @JvmStatic
    fun logInfo(message: String) {
        if (isLoggingEnabled) Log.i(DEFAULT_TAG, message)
    }

    /**
     * Trip-state breadcrumbs. They went to a remote bug reporter; here they go to the log under
     * their own tag.
     */
    @JvmStatic
    fun instaBugLogger(message: String) {
        if (isLoggingEnabled) Log.i(INSTA_BUG_TAG, message)
    }
}
