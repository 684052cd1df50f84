package com.torratec.lymouser.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values that must outlive a logout, kept apart from LMPreference (which LMUtils.clearPreferance
 * wipes): the app language, the API token the network layer sends, and the two base URLs the
 * bootstrap call hands out.
 */
object LMUserAuthPreference {

    private const val preferencesFileName = "AuthPreference"
    /**
     * These strings are the stored keys; renaming one orphans the value saved under it.
     */
    private const val LANGUAGE_CODE = "LANGUAGE_CODE"
    private const val API_TOKEN = "API_TOKEN"
    private const val BASE_URL_API = "BASE_URL_API"
    private const val BASE_URL_BOOKING = "BASE_URL_BOOKING"

    /** Language used until the user picks one. */
    const val DEFAULT_LANGUAGE_CODE = "en"
    /**
     * Hosts used until the bootstrap reply stores others; the same ones the splash screen falls
     * back to when the bootstrap call fails. No trailing "/": LMAPIConstants.API starts with one.
     */
    private const val DEFAULT_BASE_URL_API = "https://ch.api.rides.example"
    private const val DEFAULT_BASE_URL_BOOKING = "https://api.booking.rides.example"

    /**
     * Two-letter code such as "en", "fr" or "de"; DEFAULT_LANGUAGE_CODE when none was saved.
     */
    fun getLanguageCode(context: Context): String {
        return getSharedPreferences(context).getString(LANGUAGE_CODE, DEFAULT_LANGUAGE_CODE) ?: DEFAULT_LANGUAGE_CODE
    }

    fun saveLanguageCode(context: Context, code: String) {
        getSharedPreferences(context).edit().putString(LANGUAGE_CODE, code).apply()
    }

    fun saveApiToken(context: Context, token: String) {
        getSharedPreferences(context).edit().putString(API_TOKEN, token).apply()
    }

    /**
     * The saved token, or null before the first save.
     */
    fun getApiToken(context: Context): String? {
        return getSharedPreferences(context).getString(API_TOKEN, null)
    }

    fun getBaseUrlApi(context: Context): String {
        return getSharedPreferences(context).getString(BASE_URL_API, DEFAULT_BASE_URL_API) ?: DEFAULT_BASE_URL_API
    }

    fun setBaseUrlApi(context: Context, url: String) {
        getSharedPreferences(context).edit().putString(BASE_URL_API, url).apply()
    }

    fun getBaseUrlBooking(context: Context): String {
        return getSharedPreferences(context).getString(BASE_URL_BOOKING, DEFAULT_BASE_URL_BOOKING) ?: DEFAULT_BASE_URL_BOOKING
    }

    fun setBaseUrlBooking(context: Context, url: String) {
        getSharedPreferences(context).edit().putString(BASE_URL_BOOKING, url).apply()
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE)
    }
}
