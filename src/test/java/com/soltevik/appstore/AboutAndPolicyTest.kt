/*
 * Robolectric tests for the About and policy screens. They cover the About screen's version and
 * catalog lines and its policy button, the policy buttons' URLs and progress bar, and how the
 * WebViewClient treats a cleartext link and a failed main page. The client is taken from the
 * WebView's shadow and its callbacks are called directly with a hand-built request.
 */
package com.soltevik.appstore

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutAndPolicyTest {

    private fun PolicyActivity.web() = findViewById<WebView>(R.id.policy_web)
    private fun PolicyActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A minimal request that always claims to be for the main frame, so onReceivedError does not
     * ignore it.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aboutShowsTheClientAndOpensThePolicies() {
        // The override is saved before the About screen opens, so its catalog line shows the
        // override instead of the default.
        CatalogSettings(RuntimeEnvironment.getApplication())
            .setCatalogUrlOverride("https://mirror.example/catalog.json")
        val about = Robolectric.setupActivity(AboutActivity::class.java)

        assertEquals("Version 0.1.0 (1)", about.findViewById<TextView>(R.id.about_version).text.toString())
        assertEquals("Catalog: https://mirror.example/catalog.json", about.findViewById<TextView>(R.id.about_catalog).text.toString())
        about.findViewById<View>(R.id.button_about_policy).performClick()
        assertEquals(PolicyActivity::class.java.name, shadowOf(about).nextStartedActivity.component?.className)
    }

    @Test
    fun eachPolicyButtonLoadsItsPage() {
        val policy = Robolectric.setupActivity(PolicyActivity::class.java)
        assertEquals(BuildConfig.POLICY_URL, shadowOf(policy.web()).lastLoadedUrl)
        assertTrue(policy.shown(R.id.policy_progress))
        // The test drives the page-finished callback itself and expects it to hide the progress
        // bar.
        shadowOf(policy.web()).webViewClient.onPageFinished(policy.web(), BuildConfig.POLICY_URL)
        assertTrue(!policy.shown(R.id.policy_progress))

        policy.findViewById<View>(R.id.button_privacy).performClick()
        assertEquals(BuildConfig.PRIVACY_URL, shadowOf(policy.web()).lastLoadedUrl)
        policy.findViewById<View>(R.id.button_terms).performClick()
        assertEquals(BuildConfig.TERMS_URL, shadowOf(policy.web()).lastLoadedUrl)
    }

    @Test
    fun blockedAndFailedPages() {
        val policy = Robolectric.setupActivity(PolicyActivity::class.java)
        val client = shadowOf(policy.web()).webViewClient

        // An http link is refused with true and the error text names it; the https link after it
        // is allowed with false.
        assertTrue(client.shouldOverrideUrlLoading(policy.web(), request("http://store.example/policy/")))
        assertEquals("Blocked, the page is not https: http://store.example/policy/",
            policy.findViewById<TextView>(R.id.policy_error).text.toString())
        assertTrue(!client.shouldOverrideUrlLoading(policy.web(), request("https://store.example/policy/faq/")))

        // Terms is chosen first so currentUrl is the terms page, which the error text and the
        // browser intent must both use.
        policy.findViewById<View>(R.id.button_terms).performClick()
        // The error's code and description are not read by the client; only isForMainFrame on the
        // request matters.
        client.onReceivedError(policy.web(), request(BuildConfig.TERMS_URL), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("${BuildConfig.TERMS_URL} could not be loaded.", policy.findViewById<TextView>(R.id.policy_error).text.toString())
        assertTrue(!policy.shown(R.id.policy_progress))
        policy.findViewById<View>(R.id.button_open_browser).performClick()
        val browser = shadowOf(policy).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(BuildConfig.TERMS_URL, browser.dataString)
    }
}
