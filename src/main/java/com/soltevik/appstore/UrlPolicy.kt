package com.soltevik.appstore

import java.net.URI
import java.net.URISyntaxException

/** The one rule for every URL the app fetches or opens: https only. */
object UrlPolicy {

    /** True when [url] is an absolute https URL with a host; null and anything unparseable are not. */
    fun isHttps(url: String?): Boolean {
        if (url == null) return false
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return false
        }
        return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
    }
}
