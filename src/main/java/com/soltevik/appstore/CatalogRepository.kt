/*
 * Loads the store catalog by trying, in order, a live HTTPS fetch, a copy cached in the app's
 * files directory, and a catalog bundled as a raw resource. `load` returns a `Loaded` that records
 * which of these supplied the catalog, plus a description of the network failure when it had to
 * fall back. A fetched body is cached only after it parses, so the cache only ever holds text that
 * parsed at least once. A cached copy that no longer parses is deleted and the bundled catalog is
 * used instead.
 */
package com.soltevik.appstore

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(context: Context) {
    enum class Source { NETWORK, CACHE, BUNDLED }

    /**
     * `problem` is set only when a network attempt failed and a fallback was used; it stays null
     * both on network success and when the network was not allowed.
     */
    data class Loaded(
        val catalog: Catalog,
        val source: Source,
        val sourceUrl: String,
        val problem: String?,
    )

    private val appContext = context.applicationContext

    // Tries the network (if allowed), then the cached copy, then the bundled catalog.
    suspend fun load(url: String, allowNetwork: Boolean = true): Loaded = withContext(Dispatchers.IO) {
        if (allowNetwork) {
            try {
                val body = fetch(url)
                // Parsing happens before `writeCache`, so a malformed response throws here and
                // never overwrites a good cached copy.
                val catalog = CatalogParser.parse(body)
                writeCache(body)
                return@withContext Loaded(catalog, Source.NETWORK, url, null)
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so that cancelling the coroutine is not treated as a
                // network failure that falls back to the cache.
                throw cancel
            } catch (e: Exception) {
                val cached = readCache()
                if (cached != null) {
                    try {
                        return@withContext Loaded(
                            catalog = CatalogParser.parse(cached),
                            source = Source.CACHE,
                            sourceUrl = url,
                            problem = describe(e),
                        )
                    } catch (_: CatalogParser.CatalogFormatException) {
                        // The unparseable cache is removed so later loads stop retrying it, and
                        // control falls through to the bundled catalog.
                        getCacheFile().delete()
                    }
                }
                return@withContext Loaded(loadBundled(), Source.BUNDLED, url, describe(e))
            }
        }

        // The offline path reports no problem, because nothing actually failed.
        val cached = readCache()
        if (cached != null) {
            try {
                return@withContext Loaded(CatalogParser.parse(cached), Source.CACHE, url, null)
            } catch (_: CatalogParser.CatalogFormatException) {
                getCacheFile().delete()
            }
        }
        return@withContext Loaded(loadBundled(), Source.BUNDLED, url, null)
    }

    /**
     * Parse errors here are not caught, so a broken bundled catalog propagates out of `load`.
     */
    fun loadBundled(): Catalog {
        val body = appContext.resources.openRawResource(R.raw.catalog_fallback)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        return CatalogParser.parse(body)
    }

    private fun fetch(url: String): String {
        if (!UrlPolicy.isHttps(url)) throw IOException("Catalog URL must use https: $url")
        val connection = URL(url).openConnection() as? HttpsURLConnection
            ?: throw IOException("Catalog URL did not open an https connection")
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            // With redirects off, any 3xx response fails the HTTP_OK check below and throws, so
            // the request cannot end up on a URL other than the one that passed the https check.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "RunicAppStore/${BuildConfig.VERSION_NAME}")

            val responseCode = connection.responseCode
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw IOException("HTTP $responseCode from catalog")
            }
            // The body is capped at `MAX_CATALOG_BYTES` rather than read in full.
            val bytes = connection.inputStream.readLimited(MAX_CATALOG_BYTES)
            return String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun InputStream.readLimited(limit: Int): ByteArray = use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before each write, so a body of exactly `limit` bytes is accepted;
            // with 4,190,000 bytes already buffered, a further 16,384-byte read gives 4,206,384 >
            // 4,194,304 and the read aborts.
            if (output.size() + read > limit) throw IOException("Catalog exceeds $limit bytes")
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }

    private fun readCache(): String? {
        val file = getCacheFile()
        if (!file.isFile) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            null
        }
    }

    private fun writeCache(body: String) {
        try {
            // The body is written to a temporary file and then renamed, so a failure mid-write
            // leaves the previous cache intact; if the rename fails, the body is written directly
            // instead.
            val temp = File(getCacheFile().parentFile, "${CACHE_FILE_NAME}.tmp")
            temp.writeText(body, Charsets.UTF_8)
            if (!temp.renameTo(getCacheFile())) {
                getCacheFile().writeText(body, Charsets.UTF_8)
                temp.delete()
            }
        } catch (_: IOException) {
            // Cache write failure is non-fatal — the user still has the live catalog.
        }
    }

    private fun getCacheFile(): File = File(appContext.filesDir, CACHE_FILE_NAME)

    private fun describe(e: Exception): String {
        val simpleName = e::class.java.simpleName
        // A blank message counts as no message; for example, IOException("HTTP 500 from catalog")
        // becomes "IOException: HTTP 500 from catalog".
        val message = e.message?.takeIf { it.isNotBlank() }
        return if (message == null) simpleName else "$simpleName: $message"
    }

    companion object {
        private const val CACHE_FILE_NAME = "catalog_cache.json"
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 20_000
        /**
         * 4 × 1024 × 1024 = 4,194,304 bytes.
         */
        private const val MAX_CATALOG_BYTES = 4 * 1024 * 1024
    }
}
