package com.soltevik.appstore

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Parses catalog JSON into the app-store model, tolerating missing fields. */
object CatalogParser {

    /** Thrown when the catalog JSON is not a JSON object or has no "apps" array. */
    class CatalogFormatException(message: String, cause: Throwable? = null) :
        Exception(message, cause)

    /** Parse a catalog JSON document. Throws [CatalogFormatException] only if
     *  the document is not a JSON object or has no top-level "apps" array. */
    fun parse(text: String): Catalog {
        /**
         * JSONObject(text) throws for anything but an object, including a top-level array.
         */
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw CatalogFormatException("Catalog is not a JSON object: ${e.message}", e)
        }

        /**
         * optJSONArray also yields null when "apps" exists but is not an array.
         */
        val appsArray = root.optJSONArray("apps")
            ?: throw CatalogFormatException("Catalog has no \"apps\" array")

        val apps = ArrayList<CatalogApp>(appsArray.length())
        for (i in 0 until appsArray.length()) {
            // Non-object entries are skipped silently, so the result may be shorter than the
            // array.
            val obj = appsArray.optJSONObject(i) ?: continue
            parseApp(obj)?.let { apps.add(it) }
        }

        /**
         * Publishers are optional. Missing or non-array gives an empty list, not an error.
         */
        val publishersArray = root.optJSONArray("publishers") ?: JSONArray()
        val publishers = ArrayList<CatalogPublisher>(publishersArray.length())
        for (i in 0 until publishersArray.length()) {
            val obj = publishersArray.optJSONObject(i) ?: continue
            parsePublisher(obj)?.let { publishers.add(it) }
        }

        return Catalog(apps, publishers)
    }

    /** Parse one "apps" entry; returns null if slug or name is missing so a
     *  single malformed entry is skipped instead of failing the whole parse. */
    private fun parseApp(obj: JSONObject): CatalogApp? {
        val slug = obj.string("slug")
        val name = obj.string("name")
        if (slug.isEmpty() || name.isEmpty()) return null

        return CatalogApp(
            slug = slug,
            name = name,
            publisher = obj.string("publisher"),
            category = obj.string("category"),
            platforms = stringList(obj.opt("platforms")),
            version = obj.string("version"),
            summary = obj.string("summary"),
            description = obj.string("description"),
            status = obj.string("status"),
            artifacts = parseArtifacts(obj.optJSONArray("artifacts")),
            homepage = obj.optionalString("homepage"),
        )
    }

    private fun parseArtifacts(array: JSONArray?): List<CatalogArtifact> {
        if (array == null) return emptyList()
        val out = ArrayList<CatalogArtifact>(array.length())
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val url = obj.string("url")
            // An artifact without a url is dropped. Every other field may be empty.
            if (url.isEmpty()) continue
            out.add(
                CatalogArtifact(
                    platform = obj.string("platform"),
                    kind = obj.string("kind"),
                    url = url,
                    sha256 = obj.optionalString("sha256")?.let { Sha256.normalise(it) }
                        ?.ifEmpty { null },
                    signed = obj.optionalString("signed"),
                )
            )
        }
        return out
    }

    private fun parsePublisher(obj: JSONObject): CatalogPublisher? {
        val id = obj.string("id")
        if (id.isEmpty()) return null
        // A missing display_name falls back to the id.
        val display = obj.string("display_name").ifEmpty { id }
        return CatalogPublisher(
            id = id,
            displayName = display,
            verified = truthy(obj.opt("verified")),
            owns = stringList(obj.opt("owns")),
        )
    }

    // ---- tolerant JSON accessors ----------------------------------------

    /** Read a string field, never throwing; a missing/JSON-null field is "". */
    private fun JSONObject.string(key: String): String {
        // Checking isNull first keeps a JSON null from becoming the text "null". Numbers and
        // booleans become their text, e.g. 1.5 becomes "1.5".
        val raw = if (!has(key) || isNull(key)) null else opt(key)
        return raw?.toString()?.trim() ?: ""
    }

    private fun JSONObject.optionalString(key: String): String? = string(key).ifEmpty { null }

    /** Read a value as a list of strings - accepts a JSON array, a single
     *  comma-separated string, or any other single value, and tolerates a
     *  missing field. Blank items are dropped. */
    private fun stringList(value: Any?): List<String> {
        when (value) {
            // Both Kotlin null (missing key) and JSON null mean no items.
            null, JSONObject.NULL -> return emptyList()
            is JSONArray -> {
                val out = ArrayList<String>(value.length())
                for (i in 0 until value.length()) {
                    // Null items are skipped rather than turned into "null".
                    if (value.isNull(i)) continue
                    val s = value.opt(i)?.toString()?.trim().orEmpty()
                    if (s.isNotEmpty()) out.add(s)
                }
                return out
            }
            is String -> return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> {
                // A number such as 3 becomes ["3"].
                val s = value.toString().trim()
                return if (s.isEmpty()) emptyList() else listOf(s)
            }
        }
    }

    /**
     * Strings are trimmed and lowercased before lookup, so " YES " is true. Numbers go through
     * toInt, so 0.5 truncates to 0 and reads false.
     */
    private val TRUE_WORDS = setOf("true", "yes", "1", "verified")

    /** A value is truthy if it is JSON true, a non-zero number, or a true-ish string. */
    private fun truthy(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() in TRUE_WORDS
        else -> false
    }
}
