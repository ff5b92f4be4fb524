/*
 * Shows one of three policy pages at a time in a WebView and keeps it on https. show clears the
 * error views, remembers the page in currentUrl and loads it. The WebViewClient refuses any
 * navigation that is not https and drives the progress bar from page start and finish. On a failed
 * main page it shows an error naming currentUrl, plus a button that opens that page in the
 * browser.
 */
package com.soltevik.appstore

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Shows the store policy, privacy policy and terms in a WebView; https pages only. */
class PolicyActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var openBrowser: Button
    /**
     * The page last chosen through show; following links inside it does not change it, so errors
     * and the browser button use the chosen page.
     */
    private var currentUrl = BuildConfig.POLICY_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        web = findViewById(R.id.policy_web)
        progress = findViewById(R.id.policy_progress)
        errorText = findViewById(R.id.policy_error)
        openBrowser = findViewById(R.id.button_open_browser)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning false lets the WebView load the https page itself.
                if (UrlPolicy.isHttps(url)) return false
                progress.visibility = View.GONE
                errorText.text = getString(R.string.policy_blocked_url, url)
                errorText.visibility = View.VISIBLE
                // Returning true cancels the navigation; the current page stays, and only the
                // message is shown, with no browser button.
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only the page itself failing counts; a missing image or script does not.
                if (!request.isForMainFrame) return
                progress.visibility = View.GONE
                // The message names the chosen page, not the URL of the failing request.
                errorText.text = getString(R.string.policy_load_error, currentUrl)
                errorText.visibility = View.VISIBLE
                openBrowser.visibility = View.VISIBLE
            }
        }

        findViewById<Button>(R.id.button_store_policy).setOnClickListener { show(BuildConfig.POLICY_URL) }
        findViewById<Button>(R.id.button_privacy).setOnClickListener { show(BuildConfig.PRIVACY_URL) }
        findViewById<Button>(R.id.button_terms).setOnClickListener { show(BuildConfig.TERMS_URL) }
        // Opens the page chosen last, which is the one that failed.
        openBrowser.setOnClickListener { openInBrowser(currentUrl) }

        show(BuildConfig.POLICY_URL)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Loads one of BuildConfig's policy URLs, all https. */
    private fun show(url: String) {
        // Hides any earlier error so a new choice does not show an old page's message.
        errorText.visibility = View.GONE
        openBrowser.visibility = View.GONE
        currentUrl = url
        progress.visibility = View.VISIBLE
        web.loadUrl(url)
    }
}
