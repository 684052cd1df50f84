package com.torratec.lymouser.api

import android.content.Context
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMUserAuthPreference
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Every client of LMRetrofitClient goes through this interceptor. It
 * - fails fast with LMRetrofitClient.NoConnectivityException when the device has no network,
 * - on the app's own back end (isUberApi = true) adds the saved API token and language code as
 *   headers (the request bodies carry the session id themselves),
 * - logs each exchange to LMLog as far as [level] asks, in the manner of OkHttp's
 *   HttpLoggingInterceptor. Third-party hosts (Google, HERE, bootstrap) get no extra headers,
 *   since their keys travel in the query string.
 */
class LMLoggingInterceptor(
    private val context: Context,
    private val isUberApi: Boolean = false,
    private val isHereApi: Boolean = false
) : Interceptor {

    enum class Level {
        /** No logs. */
        NONE,
        /** Request method and URL, response code, URL and duration. */
        BASIC,
        /** BASIC plus request and response headers. */
        HEADERS,
        /** HEADERS plus request and response bodies. */
        BODY
    }

    @Volatile
    var level: Level = Level.NONE

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!LMUtils.isAvailable(context)) {
            throw LMRetrofitClient.NoConnectivityException(context)
        }

        var request = chain.request()
        if (isUberApi) {
            val builder = request.newBuilder()
                .header(HEADER_LANGUAGE, LMUserAuthPreference.getLanguageCode(context))
                .header(HEADER_DEVICE_TYPE, LMAPIConstants.DEVICE_TYPE)
            LMUserAuthPreference.getApiToken(context)?.let { builder.header(HEADER_API_TOKEN, it) }
            request = builder.build()
        }

        val logLevel = level
        if (logLevel == Level.NONE) {
            return chain.proceed(request)
        }

        val logHeaders = logLevel == Level.HEADERS || logLevel == Level.BODY
        val logBody = logLevel == Level.BODY
        val tag = when {
            isHereApi -> "$TAG-HERE"
            isUberApi -> "$TAG-API"
            else -> TAG
        }

        LMLog.log(tag, "--> ${request.method()} ${request.url()}")
        if (logHeaders) {
            val headers = request.headers()
            for (i in 0 until headers.size()) {
                LMLog.log(tag, "${headers.name(i)}: ${headers.value(i)}")
            }
        }
        val requestBody = request.body()
        if (logBody && requestBody != null) {
            val contentType = requestBody.contentType()
            if (contentType != null && contentType.type() == "multipart") {
                LMLog.log(tag, "--> END ${request.method()} (multipart body omitted)")
            } else {
                val buffer = Buffer()
                requestBody.writeTo(buffer)
                val charset = contentType?.charset(UTF8) ?: UTF8
                LMLog.log(tag, buffer.readString(charset))
                LMLog.log(tag, "--> END ${request.method()} (${requestBody.contentLength()}-byte body)")
            }
        }

        val startNs = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            LMLog.logError(tag, "<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        LMLog.log(tag, "<-- ${response.code()} ${response.message()} ${response.request().url()} (${tookMs}ms)")
        if (logHeaders) {
            val headers = response.headers()
            for (i in 0 until headers.size()) {
                LMLog.log(tag, "${headers.name(i)}: ${headers.value(i)}")
            }
        }
        if (logBody && response.body() != null) {
            // peekBody copies up to the limit and leaves the real body unread for the caller.
            val peeked = response.peekBody(MAX_LOGGED_BODY_BYTES)
            LMLog.log(tag, peeked.string())
            LMLog.log(tag, "<-- END HTTP")
        }
        return response
    }

    companion object {
        private const val TAG = "LMHttp"
        private val UTF8: Charset = Charset.forName("UTF-8")
        private const val MAX_LOGGED_BODY_BYTES = 1024L * 1024L
        private const val HEADER_API_TOKEN = "api_token"
        private const val HEADER_LANGUAGE = "language"
        private const val HEADER_DEVICE_TYPE = "deviceType"
    }
}
