package com.soltevik.appstore

/** One installable deliverable for an app. */
data class CatalogArtifact(
    val platform: String, // "android" is the one this client can act on
    val kind: String,     // "apk" is the only kind we can install
    val url: String,
    val sha256: String?,
    val signed: String?,
) {
    /** True if this artifact is an Android APK. */
    val isAndroidApk: Boolean
        get() = platform.equals(PLATFORM_ANDROID, ignoreCase = true) &&
            kind.equals(KIND_APK, ignoreCase = true)

    /** True if the download URL will be accepted by [UrlPolicy] (https://). */
    val isHttps: Boolean
        get() = UrlPolicy.isHttps(url)

    /** True if the catalog labels this build as debug-signed. */
    val isDebugSigned: Boolean
        get() = signed?.trim()?.equals(SIGNED_DEBUG, ignoreCase = true) == true

    /** True if a well-formed SHA-256 is published for this artifact. */
    val hasChecksum: Boolean
        get() = Sha256.isWellFormed(sha256)

    /**
     * All comparisons against these ignore case, so "Android" and "APK" also qualify.
     */
    companion object {
        const val PLATFORM_ANDROID = "android"
        const val KIND_APK = "apk"
        // The signed label is trimmed first, so " Debug " also counts as debug-signed. Anything
        // else, including null, is not debug.
        const val SIGNED_DEBUG = "debug"
    }
}
