package com.soltevik.appstore

/** One entry in the catalog ("apps" item). */
data class CatalogApp(
    val slug: String,
    val name: String,
    val publisher: String,
    val category: String,
    val platforms: List<String>,
    val version: String,
    val summary: String,
    val description: String,
    val status: String,
    val artifacts: List<CatalogArtifact>,
    val homepage: String?,
) {
    /**
     * Case-insensitive "contains the query" match across the text fields and
     * platforms. A blank query matches every entry.
     */
    fun matches(query: String): Boolean {
        // Trimming first means a whitespace-only query is treated as blank and matches everything.
        val needle = query.trim()
        if (needle.isEmpty()) return true
        // Description and homepage are not searched. Platforms are appended after the scalar
        // fields, so "android" matches any entry listing that platform.
        val haystack = sequenceOf(name, slug, publisher, category, summary, version, status)
            .plus(platforms.asSequence())
        return haystack.any { it.contains(needle, ignoreCase = true) }
    }
}
