/*
 * Stores an optional catalog URL override in private shared preferences and resolves the URL to
 * use. `effectiveCatalogUrl` returns the override only when `isAcceptableCatalogUrl` accepts it,
 * and otherwise returns the default. Setting a null or blank value removes the override.
 */
package com.soltevik.appstore

import android.content.Context
import androidx.core.content.edit

class CatalogSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val defaultCatalogUrl: String
        get() = "https://catalog.example/api/catalog.json"

    /**
     * A stored value that is empty after trimming is treated the same as no override.
     */
    val catalogUrlOverride: String?
        get() = prefs.getString(KEY_CATALOG_URL, null)?.trim()?.takeIf { it.isNotEmpty() }

    val effectiveCatalogUrl: String
        get() {
            val override = catalogUrlOverride
            // A rejected override stays stored but is ignored each time this is read.
            if (override != null && isAcceptableCatalogUrl(override)) return override
            return defaultCatalogUrl
        }

    fun setCatalogUrlOverride(value: String?) {
        // `commit = false` applies the change asynchronously instead of blocking on the disk
        // write.
        prefs.edit(commit = false) {
            if (value.isNullOrBlank()) remove(KEY_CATALOG_URL) else putString(KEY_CATALOG_URL, value.trim())
        }
    }

    companion object {
        private const val PREFS_NAME = "runic_appstore_settings"
        private const val KEY_CATALOG_URL = "catalog_url"

        fun isAcceptableCatalogUrl(value: String?): Boolean = UrlPolicy.isHttps(value)
    }
}
