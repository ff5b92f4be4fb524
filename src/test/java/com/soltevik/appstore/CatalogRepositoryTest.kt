/*
 * Drives CatalogRepository.load through its fallbacks in one sequence that shares state. A good
 * network response fills the cache file, later bad responses return that cache and report the
 * problem, and a corrupt cache with a non-https URL falls back to the bundled catalog. Each result
 * is reduced to its source, slugs and problem text.
 */
package com.soltevik.appstore

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val repository = CatalogRepository(context)
    private val cache = File(context.filesDir, "catalog_cache.json")
    /**
     * These are the bundled catalog's slugs, in its order.
     */
    private val bundledSlugs = listOf("runic-notes", "rune-reader", "fjord-weather")

    /**
     * load suspends; runBlocking lets each call finish before its assertion.
     */
    private fun load(url: String) = runBlocking { repository.load(url) }
    private fun CatalogRepository.Loaded.summary() = listOf(source, catalog.apps.map { it.slug }, problem)

    @Test
    fun networkThenCacheThenBundled() {
        // One response is served per load, in queue order: a good catalog, a malformed body, an
        // empty body, and then the redirect queued below.
        val server = httpsServer(ONE_APP_CATALOG, "{broken", "")
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"))
        val url = server.url("/catalog.json").toString()

        assertEquals(listOf(CatalogRepository.Source.NETWORK, listOf("skald"), null), load(url).summary())
        // A malformed body keeps the good cache; so do an empty body and a redirect.
        assertEquals(CatalogRepository.Source.CACHE, load(url).source)
        assertEquals(CatalogRepository.Source.CACHE, load(url).source)
        val redirected = load(url)
        // The redirect is not followed; its status becomes the problem while the cached apps are
        // still returned.
        assertEquals(listOf(CatalogRepository.Source.CACHE, listOf("skald"), "IOException: HTTP 302 from catalog"), redirected.summary())
        server.shutdown()

        cache.writeText("not a catalog")
        // Plain http is refused before any request, so no server is needed here.
        val bundled = load("http://localhost/catalog.json")
        assertEquals(listOf(CatalogRepository.Source.BUNDLED, bundledSlugs, "IOException: Catalog URL must use https: http://localhost/catalog.json"), bundled.summary())
        // The unreadable cache is deleted, not kept for the next load.
        assertFalse(cache.exists())
    }
}
