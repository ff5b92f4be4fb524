/*
 * Robolectric tests of ArtifactInstaller, driven through the detail screen's install button. Each
 * test puts runic-notes in the catalog with one chosen artifact and clicks the first artifact
 * button. The test then plays DownloadManager's part by writing the file and marking the request
 * successful, so the polling coroutine goes on to the digest check and the installer intent. The
 * cases are the https refusal, a wrong and a missing digest, the debug and permission dialogs with
 * a resume, and cancellation when the screen is destroyed.
 */
package com.soltevik.appstore

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class ArtifactInstallerTest {

    private lateinit var controller: ActivityController<AppDetailActivity>
    private val bundled = CatalogRepository(RuntimeEnvironment.getApplication()).loadBundled()
    private val notes = bundled.appBySlug("runic-notes")!!
    private val apk = notes.artifacts.first { it.isAndroidApk }

    @Before
    fun setUp() {
        // FileProvider keeps its roots for the life of the process, but each test has its own files dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Grants the install permission by default so a click downloads at once; the permission
        // test turns it off itself.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        useArtifact(apk)
    }

    @After
    fun tearDown() {
        CatalogHolder.loaded = null
    }

    /** Puts runic-notes in the catalog with [artifact] as its one download, and opens its detail. */
    private fun useArtifact(artifact: CatalogArtifact) {
        // Copies the bundled catalog with only runic-notes and only the given artifact, so its
        // button is always child 0.
        val catalog = bundled.copy(apps = listOf(notes.copy(artifacts = listOf(artifact))))
        CatalogHolder.loaded = CatalogRepository.Loaded(catalog, CatalogRepository.Source.BUNDLED, "", null)
        // Each call builds a new detail screen, while downloads enqueued by earlier calls in the
        // same test stay in the download manager, which is why request counts keep rising.
        controller = Robolectric.buildActivity(AppDetailActivity::class.java,
            AppDetailActivity.intentFor(RuntimeEnvironment.getApplication(), "runic-notes")).setup()
    }

    private val activity get() = controller.get()
    private fun status() = activity.findViewById<TextView>(R.id.install_status).text.toString()
    private fun clickInstall() = activity.findViewById<android.view.ViewGroup>(R.id.artifact_container).getChildAt(0).performClick()
    private fun downloads() = Shadow.extract<ShadowDownloadManager>(activity.getSystemService(DownloadManager::class.java))

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The request of the newest download. */
    private fun latestRequest(): ShadowDownloadManager.ShadowRequest {
        // Takes the highest download id, the newest request, since one test can enqueue several.
        val id = activity.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.max()
        }
        return Shadow.extract(downloads().getRequest(id))
    }

    /** Does the download manager's part: writes [content] where the request points and marks it done. */
    private fun completeDownload(content: String) {
        val shadow = latestRequest()
        // Writes the content at the request's destination, where the installer expects the
        // downloaded APK.
        File(shadow.destination.path!!).writeText(content)
        // SUCCESSFUL makes the next poll in awaitDownload return true.
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
    }

    @Test
    fun installsAVerifiedApkFromTheDetailScreen() {
        clickInstall()
        val request = latestRequest()
        assertEquals(apk.url, request.uri.toString())
        // The APK goes to the app's external Download directory under the slug-version name.
        assertEquals(File(activity.getExternalFilesDir("Download"), "runic-notes-1.4.2.apk").path, request.destination.path)

        // The bundled digest for this artifact matches this content, since the check passes and
        // the file reaches the installer.
        completeDownload("runic-notes 1.4.2")
        waitUntil { status() == "Handed to the package installer." }

        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider, not a file path.
        assertEquals("content://com.soltevik.appstore.fileprovider/downloads/runic-notes-1.4.2.apk", install.dataString)
    }

    @Test
    fun checksumAndTransportRules() {
        // An http URL is refused before DownloadManager sees any request.
        useArtifact(apk.copy(url = "http://store.example/notes.apk"))
        clickInstall()
        assertEquals("Not downloaded, the link is not https: http://store.example/notes.apk", status())
        assertEquals(0, downloads().requestCount)

        useArtifact(apk)
        clickInstall()
        // Content that does not match the digest: the file is deleted and no installer is started.
        completeDownload("tampered")
        waitUntil { status() == "The SHA-256 does not match: the file was deleted." }
        assertFalse(File(activity.getExternalFilesDir("Download"), "runic-notes-1.4.2.apk").exists())
        assertNull(shadowOf(activity).nextStartedActivity)

        // With no digest, any content goes through unchecked.
        useArtifact(apk.copy(sha256 = null))
        clickInstall()
        completeDownload("anything")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Handed to the package installer.", status())
    }

    @Test
    fun asksBeforeADebugBuildAndForThePermission() {
        useArtifact(apk.copy(signed = "debug"))
        clickInstall()
        // The debug dialog holds the download back until its positive button is clicked.
        assertEquals(0, downloads().requestCount)
        confirmDialog()
        assertEquals(1, downloads().requestCount)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        useArtifact(apk)
        clickInstall()
        // Without the permission, confirming opens this app's unknown-sources settings and no
        // second download is queued.
        confirmDialog()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.soltevik.appstore", settings.dataString)
        assertEquals(1, downloads().requestCount)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming the screen, as when coming back from settings, is expected to
        // continue the pending install now that the permission is granted.
        controller.pause().resume()
        assertEquals(2, downloads().requestCount)
    }

    @Test
    fun cancelStopsARunningDownload() {
        clickInstall()
        // Destroying the screen while the download still runs is expected to cancel it: the status
        // reads Cancelled and the request is gone from the download manager.
        controller.pause().stop().destroy()

        assertEquals("Cancelled.", status())
        assertEquals(0, downloads().requestCount)
    }
}
