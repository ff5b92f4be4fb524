package com.soltevik.appstore

import java.util.Locale

/**
 * The decoded catalog: the apps and, looked up by `publisher` id, their
 * publishers. The platform grouping here has no Android imports.
 */
data class Catalog(
    val apps: List<CatalogApp>,
    val publishers: List<CatalogPublisher>,
) {

    /**
     * For duplicate publisher ids, associateBy keeps the last publisher in the list.
     */
    private val publishersById: Map<String, CatalogPublisher> = publishers.associateBy { it.id }

    /** The publisher of [app], or null when its `publisher` id doesn't resolve. */
    fun publisherOf(app: CatalogApp): CatalogPublisher? = publishersById[app.publisher]

    /** The app whose market-page slug is [slug], if any. */
    fun appBySlug(slug: String): CatalogApp? = apps.firstOrNull { it.slug == slug }

    /**
     * The grouped, filtered list the store renders: each platform that has at
     * least one app matching [query] gets a header, followed by its apps sorted
     * by name. Platforms are ordered by [platformRank], then alphabetically.
     */
    fun groupedByPlatform(query: String = ""): List<CatalogRow> {
        val visible = apps.filter { it.matches(query) }
        // An app listing several platforms appears in each bucket; platform
        // keys are trimmed and lowercased, and apps with none go under "other".
        val buckets = LinkedHashMap<String, MutableList<CatalogApp>>()
        for (app in visible) {
            val platforms = app.platforms
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
                .distinct()
                .ifEmpty { listOf(PLATFORM_OTHER) }
            for (platform in platforms) {
                buckets.getOrPut(platform) { mutableListOf() }.add(app)
            }
        }
        // Unknown platforms, including "other", all share rank PLATFORM_ORDER.size and then sort
        // by name, so ["web", "other", "beos", "android"] orders as android, web, beos, other.
        val ordered = buckets.keys.sortedWith(compareBy({ platformRank(it) }, { it }))
        val rows = ArrayList<CatalogRow>()
        for (platform in ordered) {
            // Names are compared case-insensitively, and sortedBy is stable, so equal names keep
            // their filtered order.
            val bucket = buckets.getValue(platform).sortedBy { it.name.lowercase(Locale.ROOT) }
            // The count is the bucket size, so an app listed under two platforms counts in both
            // headers.
            rows.add(CatalogRow.Header(platform, bucket.size))
            bucket.mapTo(rows) { CatalogRow.Entry(it, publisherOf(it)) }
        }
        return rows
    }

    companion object {
        /** Bucket for apps listing no platform. */
        const val PLATFORM_OTHER = "other"

        /** Display order of platforms; unknown ones rank last. */
        private val PLATFORM_ORDER = listOf("android", "windows", "linux", "macos", "ios", "web")

        fun platformRank(platform: String): Int {
            // Bucket keys arrive already lowercased, so this lowercase only matters for callers
            // passing raw platform names.
            val index = PLATFORM_ORDER.indexOf(platform.lowercase())
            return if (index < 0) PLATFORM_ORDER.size else index
        }

        /** Header text for a platform key: fixed labels for known platforms,
         *  capitalized otherwise. */
        fun platformLabel(platform: String): String = when (platform.lowercase()) {
            "android" -> "Android"
            "ios" -> "iOS"
            "web" -> "Web"
            "linux" -> "Linux"
            "macos" -> "macOS"
            "other" -> "Other"
            "windows" -> "Windows"
            else -> platform.replaceFirstChar { it.uppercase() }
        }
    }
}
