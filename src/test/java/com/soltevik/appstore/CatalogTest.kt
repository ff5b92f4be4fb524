/*
 * Checks two pieces of Catalog logic on hand-built data. groupedByPlatform turns apps into a
 * header row plus entry rows per platform, optionally filtered by a query. A publisher counts as
 * the verified owner of an app only under certain claims.
 */
package com.soltevik.appstore

import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogTest {

    /**
     * Only the slug, name and platforms vary; the other arguments are fixed.
     */
    private fun app(slug: String, name: String, vararg platforms: String) =
        CatalogApp(slug, name, "pub", "", platforms.toList(), "1", "", "", "", emptyList(), null)

    private fun CatalogRow.label() = when (this) {
        is CatalogRow.Header -> "$platform:$count"
        is CatalogRow.Entry -> app.slug
    }

    @Test
    fun groupsByPlatformInOrderAndFilters() {
        val catalog = Catalog(
            listOf(
                app("zeta", "zeta", "Web", " ANDROID "),
                app("alpha", "Alpha", "android"),
                app("lone", "Lone"),
                app("be", "Be", "beos", ""),
            ),
            emptyList(),
        )

        // Platforms are trimmed and lowercased, and a blank platform is ignored. An app with no
        // platform goes under other, which comes last, and an app with two platforms appears under
        // both.
        assertEquals(
            listOf("android:2", "alpha", "zeta", "web:1", "zeta", "beos:1", "be", "other:1", "lone"),
            catalog.groupedByPlatform().map { it.label() },
        )
        // The query is trimmed and matched case-insensitively against part of an app; groups with
        // no match disappear, and counts reflect only matches.
        assertEquals(listOf("android:1", "zeta", "web:1", "zeta"), catalog.groupedByPlatform(" ZET ").map { it.label() })
        // "beos" is in neither the slug nor the name of "be", so the query also matches platforms.
        assertEquals(listOf("beos:1", "be"), catalog.groupedByPlatform("beos").map { it.label() })
        // No match gives no rows at all, not empty headers.
        assertEquals(emptyList<CatalogRow>(), catalog.groupedByPlatform("nothing"))
    }

    @Test
    fun aPublisherIsTheVerifiedOwnerOnlyOfWhatItClaims() {
        val claims = listOf(true to emptyList(), true to listOf("a"), true to listOf("b"), false to emptyList<String>())
        // Verified with an empty owns list owns anything, verified with a list owns only what is
        // listed, and unverified owns nothing here.
        assertEquals(listOf(true, true, false, false), claims.map { (verified, owns) -> CatalogPublisher("p", "P", verified, owns).isVerifiedOwnerOf("a") })
    }
}
