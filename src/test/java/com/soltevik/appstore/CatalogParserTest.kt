/*
 * Checks CatalogParser.parse on raw JSON text. The first test covers what is rejected outright as
 * not a catalog. The second feeds one catalog full of bad apps, artifacts and publishers, and
 * checks that each is dropped, trimmed or coerced without failing the whole parse.
 */
package com.soltevik.appstore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogParserTest {

    @Test
    fun onlyAnObjectWithAnAppsArrayIsACatalog() {
        // The inputs are a top-level array, non-JSON, an apps field that is an object, and no apps
        // field at all. Each text doubles as the assertion message, so a failure names its input.
        for (text in listOf("[]", "not json", """{"apps": {}}""", "{}")) {
            assertThrows(text, CatalogParser.CatalogFormatException::class.java) { CatalogParser.parse(text) }
        }
        // A publishers field of the wrong type does not fail the parse; it just yields no
        // publishers.
        assertEquals(Catalog(emptyList(), emptyList()), CatalogParser.parse("""{"apps": [], "publishers": 3}"""))
    }

    @Test
    fun entriesAreReadTolerantly() {
        val catalog = CatalogParser.parse(
            """{"apps": [
                 7, {"name": "No slug"}, {"slug": "no-name", "name": null},
                 {"slug": " a ", "name": "A", "version": 1.5, "summary": null, "platforms": "android, ,web",
                  "homepage": "",
                  "artifacts": [{"kind": "apk"}, 
                                {"url": "https://x.example/a.apk", "sha256": " AB CD ", "signed": "Debug"},
                                {"url": "https://x.example/b.apk", "sha256": "  "}]},
                 {"slug": "b", "name": "B", "platforms": [null, 3, " ios "]}
               ],
               "publishers": [{"id": ""}, {"id": "p", "verified": "YES"}, {"id": "q", "verified": 0.5, "owns": "b"}]}"""
        )
        // Of the five app entries, the non-object, the one with no slug and the one with a null
        // name are dropped; the size check catches any extra survivor that destructuring would
        // ignore.
        val (a, b) = catalog.apps
        assertEquals(2, catalog.apps.size)
        // The slug is trimmed, a numeric version becomes its text, a null summary reads as empty,
        // and an empty homepage reads as null.
        assertEquals(listOf("a", "1.5", "", null), listOf(a.slug, a.version, a.summary, a.homepage))
        assertEquals(listOf("android", "web"), a.platforms)
        // In an array, null is dropped, the number 3 is kept as "3", and each item is trimmed.
        assertEquals(listOf("3", "ios"), b.platforms)
        // The artifact without a url is dropped; spaces are removed from the digest and it is
        // lowercased, while a blank digest becomes null.
        assertEquals(listOf("abcd", null), a.artifacts.map { it.sha256 })
        assertTrue(a.artifacts[0].isDebugSigned)
        // A non-null sha256 alone does not make hasChecksum true.
        assertFalse(a.artifacts[0].hasChecksum)

        val (p, q) = catalog.publishers
        // The publisher with an empty id is dropped.
        assertEquals(2, catalog.publishers.size)
        assertEquals("p", p.displayName)
        assertTrue(p.verified)
        // "YES" reads as verified, but 0.5 does not.
        assertFalse(q.verified)
        // A single owns string becomes a one-item list.
        assertEquals(listOf("b"), q.owns)
        assertNull(catalog.publisherOf(a.copy(publisher = "nobody")))
    }
}
