/*
 * Rows of a list: platform headers with counts, and app entries with an optional publisher.
 */
package com.soltevik.appstore

sealed class CatalogRow {
    data class Header(val platform: String, val count: Int) : CatalogRow()

    data class Entry(val app: CatalogApp, val publisher: CatalogPublisher?) : CatalogRow()
}
