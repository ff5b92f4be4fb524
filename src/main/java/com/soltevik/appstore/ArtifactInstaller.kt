/*
 * Takes one APK artifact from the request to install it through to the system package installer,
 * or to a status message saying why it stopped. startApkInstall refuses links that are not https
 * and may ask about a debug build. installWithPermission then either downloads at once or parks
 * the request in pendingInstall until resumePendingInstall finds the permission granted. download
 * enqueues the file with DownloadManager and launches one coroutine on the given scope, which runs
 * awaitDownload, verified and handToInstaller in turn. job and downloadId describe that run so
 * cancel can stop it, and every outcome reaches the Listener through report.
 */
package com.soltevik.appstore

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Installs an APK artifact: https only, a warning for a debug-signed build, the install permission,
 * [DownloadManager], the SHA-256 check when the catalog gives one, then the package installer.
 */
class ArtifactInstaller(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val listener: Listener,
) {

    /**
     * Receives every status and error of the flow; apart from the two dialogs and the screens it
     * starts, report is the installer's only output.
     */
    interface Listener {
        /** [progressPercent] is null when there is no measurable progress to show. */
        fun onInstallerStatus(message: String, progressPercent: Int?)
    }

    /**
     * The app and artifact waiting for the install permission; set only by installWithPermission,
     * and cleared by resumePendingInstall, cancel, the dialog's cancel button or a missing
     * settings screen.
     */
    private var pendingInstall: Pair<CatalogApp, CatalogArtifact>? = null
    /**
     * The coroutine of the latest download; cancel acts on it only while it is still active.
     */
    private var job: Job? = null
    /**
     * Set when the download is enqueued; cleared when it completes or by cancel.
     */
    private var downloadId: Long? = null

    fun startApkInstall(app: CatalogApp, artifact: CatalogArtifact) {
        // Checked before anything else, so a cleartext link never gets a dialog, a permission
        // prompt or a download.
        if (!artifact.isHttps) {
            report(activity.getString(R.string.error_cleartext_refused, artifact.url))
            return
        }
        if (!artifact.isDebugSigned) {
            installWithPermission(app, artifact)
            return
        }
        // For a debug-signed build only the positive button goes on; cancel just closes the dialog
        // and nothing is remembered.
        AlertDialog.Builder(activity)
            .setTitle(R.string.warn_debug_title)
            .setMessage(activity.getString(R.string.warn_debug_message, app.name))
            .setPositiveButton(R.string.action_install_anyway) { _, _ -> installWithPermission(app, artifact) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Goes on with an install that waited for the permission, once the user has granted it. */
    fun resumePendingInstall() {
        // Nothing to do when no install is waiting.
        val (app, artifact) = pendingInstall ?: return
        // Still not granted: the request stays pending, so a later call can still continue it.
        if (!activity.packageManager.canRequestPackageInstalls()) return
        // Cleared before downloading so a second call cannot enqueue the same file again.
        pendingInstall = null
        download(app, artifact)
    }

    /** Stops a running download or check; a finished one is left alone. */
    fun cancel() {
        // A waiting install is dropped even when no download is running.
        pendingInstall = null
        // With no active job, as after a finished, failed or never started download, nothing is
        // removed and no status is reported.
        val running = job?.takeIf { it.isActive } ?: return
        running.cancel()
        // Removing the entry stops the transfer and deletes its partial file; during the digest
        // check downloadId is already null, so only the coroutine is cancelled.
        downloadId?.let { activity.getSystemService(DownloadManager::class.java)?.remove(it) }
        downloadId = null
        report(R.string.status_cancelled)
    }

    private fun installWithPermission(app: CatalogApp, artifact: CatalogArtifact) {
        // With the permission already granted the download starts without any dialog.
        if (activity.packageManager.canRequestPackageInstalls()) {
            download(app, artifact)
            return
        }
        // Stored before the dialog so that, once the user grants the permission in settings and
        // comes back, resumePendingInstall continues with the same app and artifact.
        pendingInstall = app to artifact
        AlertDialog.Builder(activity)
            .setTitle(R.string.perm_install_title)
            .setMessage(R.string.perm_install_message)
            .setPositiveButton(R.string.action_open_settings) { _, _ -> openInstallSettings() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> pendingInstall = null }
            .show()
    }

    private fun openInstallSettings() {
        // The package URI opens the unknown-sources setting for this app rather than a list of all
        // apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
        )
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Without a settings screen the permission cannot be granted from here, so the waiting
            // install is dropped.
            pendingInstall = null
            report(R.string.error_no_settings_screen)
        }
    }

    private fun download(app: CatalogApp, artifact: CatalogArtifact) {
        val manager = activity.getSystemService(DownloadManager::class.java)
            ?: return report(R.string.error_download_manager)
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: return report(R.string.error_no_external_storage)
        // The file lives in the app's own external Downloads directory, named from slug and
        // version, so each version of an app has one fixed path.
        val file = File(dir, ArtifactNaming.apkFileName(app.slug, app.version))
        // Removes a file left by an earlier attempt, so the isFile check after the download cannot
        // pass on an old copy.
        file.delete()
        val request = DownloadManager.Request(Uri.parse(artifact.url))
            .setTitle(app.name)
            .setDescription(activity.getString(R.string.download_description, app.name, app.version))
            .setDestinationUri(Uri.fromFile(file))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        // enqueue can throw a RuntimeException; its message goes into the status and no job is
        // started.
        val id = try {
            manager.enqueue(request)
        } catch (e: RuntimeException) {
            return report(activity.getString(R.string.error_download_enqueue, e.message))
        }
        // Stored before the coroutine starts so cancel can remove the download from the first poll
        // on.
        downloadId = id
        report(R.string.status_downloading)
        // Download, check and hand-over run in this order inside one coroutine; each step returns
        // early, after reporting why, when the one before it failed.
        job = scope.launch {
            if (!awaitDownload(manager, id)) return@launch
            // A finished download is no longer removed by cancel(), which would delete the file.
            downloadId = null
            if (!file.isFile) return@launch report(R.string.error_download_missing)
            if (verified(file, artifact)) handToInstaller(file)
        }
    }

    /** Polls the download until it ends; true when it completed. */
    private suspend fun awaitDownload(manager: DownloadManager, id: Long): Boolean {
        while (true) {
            // The query runs on the IO dispatcher, and use closes each cursor before the next
            // delay.
            val cursor = withContext(Dispatchers.IO) { manager.query(DownloadManager.Query().setFilterById(id)) }
            cursor.use {
                // The row is gone when the download was cancelled outside the app.
                if (!it.moveToFirst()) {
                    report(R.string.error_download_cancelled)
                    return false
                }
                // Pending, running and paused statuses fall through to the progress report and
                // another poll.
                when (it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> return true
                    DownloadManager.STATUS_FAILED -> {
                        val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        report(activity.getString(R.string.error_download_failed, reason))
                        return false
                    }
                }
                val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // No percentage is reported while the total is not positive, which also keeps the
                // division below from dividing by zero.
                if (total > 0) {
                    // Multiplying before dividing keeps whole percents in Long arithmetic: 1000 of
                    // 3000 bytes gives 100000 / 3000 = 33.
                    val percent = (done * 100 / total).toInt()
                    report(activity.getString(R.string.status_downloading_progress, percent), percent)
                }
            }
            // Sets the polling rate; delay is also where a cancelled job stops.
            delay(POLL_INTERVAL_MS)
        }
    }

    /** True when the file may be installed; a file whose digest does not match is deleted. */
    private suspend fun verified(file: File, artifact: CatalogArtifact): Boolean {
        val expected = artifact.sha256
        // Without a published digest the file goes to the installer unchecked, after a status that
        // says so.
        if (expected == null) {
            report(R.string.status_unverified)
            return true
        }
        report(R.string.status_verifying)
        // Sha256.of reads the whole file, so it runs on the IO dispatcher; the comparison below is
        // exact text against its 64 lowercase hex digits.
        val actual = withContext(Dispatchers.IO) { Sha256.of(file) }
        // A published value that is not a well-formed digest can never be matched.
        if (!artifact.hasChecksum || actual != expected) {
            // Either failure deletes the file, so a rejected download is not left at the path for
            // the installer.
            file.delete()
            report(R.string.error_checksum_mismatch)
            return false
        }
        report(R.string.status_verified)
        return true
    }

    private fun handToInstaller(file: File) {
        // The authority must match the FileProvider the app declares; the content URI lets the
        // installer read a file in the app's own storage.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        // ACTION_VIEW with the APK MIME type is the intent the package installer answers; the read
        // grant covers only this URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Success is reported only after startActivity returns; with no installer an error status
        // is sent instead.
        try {
            activity.startActivity(intent)
            report(R.string.status_handed_to_installer)
        } catch (e: ActivityNotFoundException) {
            report(R.string.error_no_installer)
        }
    }

    /**
     * Resource variant of report, for messages with no arguments and no progress.
     */
    private fun report(@StringRes message: Int) = report(activity.getString(message))

    /**
     * Progress is null for every status except the download percentage.
     */
    private fun report(message: String, progressPercent: Int? = null) {
        listener.onInstallerStatus(message, progressPercent)
    }

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * Half a second between polls of the download's row.
         */
        private const val POLL_INTERVAL_MS = 500L
    }
}
