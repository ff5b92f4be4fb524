package com.soltevik.appstore

/**
 * Derives a stable, filesystem/URI-safe APK file name from a slug and version.
 * Only `[A-Za-z0-9._-]` survives, everything else collapses to `_`.
 */
object ArtifactNaming {

    private val UNSAFE = Regex("[^A-Za-z0-9._-]+")

    /**
     * "My App!" and "1.0 beta" give "My_App-1.0_beta.apk"; an empty sanitised version drops the
     * dash.
     */
    fun apkFileName(slug: String, version: String): String {
        val safeSlug = sanitise(slug).ifEmpty { "app" }
        val safeVersion = sanitise(version)
        return if (safeVersion.isEmpty()) "$safeSlug.apk" else "$safeSlug-$safeVersion.apk"
    }

    private fun sanitise(value: String): String {
        return value.trim().replace(UNSAFE, "_").trim('_', '.')
    }
}
