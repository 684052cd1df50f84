/*
 * Builds Retrofit implementations of LMAPIService, one factory per backend host: the stored API
 * and booking base URLs, the bootstrap setting, the places setting and several HERE hosts. Every
 * factory runs the same steps. It makes an LMLoggingInterceptor with body-level logging, wraps it
 * in a new OkHttpClient, then builds Retrofit on the chosen base URL with a Gson converter.
 * Nothing is cached, so each call returns a fresh client and reads any stored URL at that moment.
 * Two IOException subclasses supply the localized no-network text.
 */
package com.torratec.lymouser.api

import android.content.Context
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUserAuthPreference
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every factory returns the same LMAPIService type, so the type does not show which host a service
 * points at. An endpoint called through the wrong factory's service goes to that factory's host.
 */
object LMRetrofitClient {

    /**
     * Reads the stored API base URL when called and appends LMAPIConstants.API. A service built
     * before that stored value changes keeps sending to the old host. Differs from createClient
     * only in passing isUberApi = true.
     */
    fun create(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        // The interceptor is the only customization, so OkHttp's default timeouts apply.
        val client = OkHttpClient.Builder()
                .addInterceptor(intercept)
                .build()

        // Retrofit's baseUrl throws IllegalArgumentException if the string is not a valid HTTP
        // URL, or if it has path segments and does not end with "/". The stored URL plus
        // LMAPIConstants.API must meet both rules.
        return Retrofit.Builder()
                .baseUrl(LMUserAuthPreference.getBaseUrlApi(context) + LMAPIConstants.API)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(LMAPIService::class.java)
    }

    /**
     * Uses the fixed places setting instead of a stored URL, so it does not depend on anything
     * saved by the app.
     */
    fun createPlacesClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMAPIConstants.BASE_URL_PLACE)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    /**
     * The host is the BOOTSTRAP_HOST setting, so this client does not depend on any stored base URL.
     */
    fun createBootstrap(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMAPIConstants.BOOTSTRAP_HOST + LMAPIConstants.API)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    /**
     * Same host as create, but with isUberApi = false on the interceptor.
     */
    fun createClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMUserAuthPreference.getBaseUrlApi(context) + LMAPIConstants.API)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    /**
     * Targets the stored booking base URL rather than the API one, and passes isUberApi = true
     * like create.
     */
    fun createNodeClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMUserAuthPreference.getBaseUrlBooking(context) + LMAPIConstants.API)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    /**
     * The HERE hosts (settings in LMAPIConstants) carry no path, so relative endpoint paths resolve from the host root.
     */
    fun createHerePlaceClient(context: Context): LMAPIService {
        // The four HERE factories are the only ones that pass isHereApi = true to the interceptor.
        val intercept = LMLoggingInterceptor(context, isUberApi = false, isHereApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMAPIConstants.HERE_AUTOSUGGEST_HOST)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    fun createHereGeoCodeRevClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false, isHereApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMAPIConstants.HERE_REVGEOCODE_HOST)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    fun createHereGeoCodeClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false, isHereApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        return Retrofit.Builder()
            .baseUrl(LMAPIConstants.HERE_GEOCODE_HOST)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    fun createHereRouteClient(context: Context): LMAPIService {
        val intercept = LMLoggingInterceptor(context, isUberApi = false, isHereApi = true)
        intercept.level = LMLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .addInterceptor(intercept)
            .build()
        // This route host is written as a literal rather than taken from an LMAPIConstants
        // setting, so changing it means editing this line.
        return Retrofit.Builder()
            .baseUrl("https://route.ls.hereapi.com")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(LMAPIService::class.java)
    }

    /**
     * Being an IOException, it can be thrown inside OkHttp's call chain and reach the caller as a
     * failed call. The no-argument super constructor leaves getMessage null, so only
     * getLocalizedMessage yields the no_network text.
     */
    class NoConnectivityException(val context: Context) : IOException() {
        override fun getLocalizedMessage(): String =
            context.resources.getString(R.string.no_network)
    }

    /**
     * Returns the same no_network string as NoConnectivityException, so the two can be told apart
     * only by type, not by message.
     */
    class DefaultException(val context: Context) : IOException() {
        override fun getLocalizedMessage(): String =
            context.resources.getString(R.string.no_network)
    }
}
