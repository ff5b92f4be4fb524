/*
 * Shows one catalog app, picked by a slug passed in the intent, and offers a button for each of
 * its artifacts plus an optional homepage. The catalog is taken from the shared CatalogHolder when
 * it is already loaded; otherwise it is loaded on uiScope, stored back into the holder, and then
 * bound. Android APK buttons go to ArtifactInstaller, which reports back through
 * onInstallerStatus. Every other link goes through openInBrowser, which only lets https through.
 * The installer shares uiScope; it is resumed in onResume and cancelled before the scope in
 * onDestroy.
 */
package com.soltevik.appstore

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppDetailActivity : AppCompatActivity(), ArtifactInstaller.Listener {

    /**
     * SupervisorJob keeps one failing child from cancelling the others. The Main dispatcher lets
     * catalog binding and installer callbacks touch views directly.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var installer: ArtifactInstaller

    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        statusText = findViewById(R.id.install_status)
        progressBar = findViewById(R.id.install_progress)

        // This is created before the slug check, so onDestroy, which still runs after an early
        // finish(), never touches an uninitialised lateinit installer.
        installer = ArtifactInstaller(this, uiScope, this)

        val slug = intent.getStringExtra(EXTRA_SLUG)
        if (slug.isNullOrEmpty()) {
            // Nothing to show without a slug; fail closed.
            finish()
            return
        }

        // A catalog already cached in the process lets the screen bind at once, without loading
        // again.
        val immediate = CatalogHolder.loaded
        if (immediate != null) {
            bind(immediate.catalog, slug)
            return
        }
        // Running on uiScope means the load is cancelled together with this activity.
        uiScope.launch {
            val loaded = CatalogRepository(this@AppDetailActivity)
                .load(CatalogSettings(this@AppDetailActivity).effectiveCatalogUrl)
            CatalogHolder.loaded = loaded
            bind(loaded.catalog, slug)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so this call is made on first display too, not
        // only on returning to the screen.
        installer.resumePendingInstall()
    }

    override fun onDestroy() {
        // The installer is cancelled first, then the shared scope. Cancelling the scope also stops
        // a catalog load that is still running.
        installer.cancel()
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onInstallerStatus(message: String, progressPercent: Int?) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        // A null percent hides the bar and shows the message alone. For example, ("Downloading",
        // 40) shows the bar filled to 40.
        if (progressPercent == null) {
            progressBar.visibility = View.GONE
        } else {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = progressPercent
        }
    }

    private fun bind(catalog: Catalog, slug: String) {
        // For an unknown slug, `return` leaves bind, so nothing below runs on a finishing
        // activity.
        val app = catalog.appBySlug(slug) ?: run {
            Toast.makeText(this, getString(R.string.error_app_not_found, slug), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val publisher = catalog.publisherOf(app)

        title = app.name

        findViewById<TextView>(R.id.detail_name).text = app.name

        // Publisher line — show a verified marker only when the publisher claims this slug.
        val publisherView = findViewById<TextView>(R.id.detail_publisher)
        // If the catalog has no publisher record, the app's own publisher string is shown, and it
        // is never marked verified.
        val pubName = publisher?.displayName ?: app.publisher
        // The comparison with true turns a missing publisher (null) into false.
        val verified = publisher?.isVerifiedOwnerOf(app.slug) == true
        publisherView.text = getString(
            if (verified) R.string.detail_publisher_verified else R.string.detail_publisher_unverified,
            pubName,
        )
        publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (verified) R.drawable.ic_verified else 0, 0, 0, 0,
        )

        findViewById<TextView>(R.id.detail_version).text =
            getString(R.string.detail_version, app.version)
        findViewById<TextView>(R.id.detail_status).text =
            getString(R.string.detail_status, app.status)

        val platforms = app.platforms.joinToString(", ") { Catalog.platformLabel(it) }
        findViewById<TextView>(R.id.detail_category).text =
            getString(R.string.detail_category, app.category, platforms)

        findViewById<TextView>(R.id.detail_description).text =
            app.description.ifEmpty { app.summary }

        val container = findViewById<LinearLayout>(R.id.artifact_container)
        // Clearing first keeps a second bind from adding duplicate buttons.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)

        if (app.artifacts.isEmpty()) {
            // This only ever shows the label; nothing here hides it again.
            findViewById<TextView>(R.id.detail_no_artifacts).visibility = View.VISIBLE
        }

        // One button per artifact. APK -> installer; others -> open URL.
        for (artifact in app.artifacts) {
            // Inflating with attachToRoot false uses the container's layout params but defers
            // attaching until addView.
            val button = inflater.inflate(R.layout.item_artifact_button, container, false) as Button
            button.text = if (artifact.isAndroidApk) {
                getString(R.string.artifact_android_apk)
            } else {
                getString(R.string.artifact_generic, Catalog.platformLabel(artifact.platform), artifact.kind)
            }
            button.setOnClickListener { onArtifactClicked(app, artifact) }
            container.addView(button)
        }

        // Plain page URL - never auto-installed.
        app.homepage?.let { homepage ->
            val button = inflater.inflate(R.layout.item_artifact_button, container, false) as Button
            button.text = getString(R.string.open_homepage)
            button.setOnClickListener { openInBrowser(homepage) }
            container.addView(button)
        }
    }

    private fun onArtifactClicked(app: CatalogApp, artifact: CatalogArtifact) {
        if (artifact.isAndroidApk) {
            // Explicit user action only: hand the APK to the installer.
            installer.startApkInstall(app, artifact)
        } else {
            // Non-APK artifacts are only opened in a browser, never installed.
            openInBrowser(artifact.url)
        }
    }

    companion object {
        const val EXTRA_SLUG = "com.soltevik.appstore.extra.SLUG"

        fun intentFor(context: Context, slug: String): Intent {
            return Intent(context, AppDetailActivity::class.java).putExtra(EXTRA_SLUG, slug)
        }
    }
}

/** Opens [url] in a browser; anything that is not https is refused with a toast. */
fun Activity.openInBrowser(url: String) {
    // Artifact URLs, the homepage and policy pages pass through here, so anything that is not
    // https is refused before an intent is built.
    if (!UrlPolicy.isHttps(url)) {
        // Refused URLs stop here, before any Intent exists.
        Toast.makeText(this, getString(R.string.open_in_browser_refused, url), Toast.LENGTH_LONG).show()
        return
    }
    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        startActivity(viewIntent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, getString(R.string.error_no_browser, url), Toast.LENGTH_LONG).show()
    }
}
