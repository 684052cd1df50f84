/*
 * Shows a web page whose URL and optional title come from the launching intent's "URL" and "title"
 * extras, with a header back button that finishes the activity. The page loads with JavaScript on
 * and the cache cleared. An inner WebViewClient shows the progress bar while a page loads and
 * hides it when loading finishes.
 */
package com.torratec.lymouser.activity

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMWebViewActivity: LMBaseActivity(), View.OnClickListener {

    private var url: String? = null
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lmweb_view)

        loadIntentData()
        setupBackButton()
    }

    /*
    * Inner class for displaying the progress
    * */
    inner class ProgressWebViewClient(context: Context) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            findViewById<ProgressBar>(R.id.web_progress).visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            findViewById<ProgressBar>(R.id.web_progress).visibility = View.VISIBLE
        }

    }

    /*
    * Method for closing the screen
    * */
    fun closeScreen() {
        finish()
    }

    /*
    * Load the intent data
    * */
    fun loadIntentData() {
        // Either extra may be missing; a null title leaves the header text as laid out.
        url = intent.getStringExtra("URL")
        title = intent.getStringExtra("title")
        title?.let {
            LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.header_text), it)
        }
        loadWebPage()
    }

    /*
    * Load the webview
    * */
    fun loadWebPage() {
        findViewById<WebView>(R.id.webview).loadUrl(url)
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).clearCache(true)
        findViewById<WebView>(R.id.webview).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // The client toggles web_progress on every page start and finish, including navigations
        // inside the view.
        findViewById<WebView>(R.id.webview).webViewClient = ProgressWebViewClient(this)
    }

    /*
    * Back button
    * */
    fun setupBackButton() {
        findViewById<ImageView>(R.id.header_back).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Only the header back button is handled; clicks on other views are ignored.
        when(v.id) {
            R.id.header_back -> {
                closeScreen()
            }
        }
    }
}
