package com.soltevik.appstore

import java.io.File
import java.security.MessageDigest

/** SHA-256 digests as lowercase hex, the form the catalog publishes them in. */
object Sha256 {

    private val HEX_DIGEST = Regex("[0-9a-f]{64}")

    /** The catalog's text with blanks removed and letters lowercased, e.g. "AB CD" gives "abcd". */
    fun normalise(value: String): String = value.filterNot { it.isWhitespace() }.lowercase()

    /** True when [value] is 64 lowercase hex digits, as [normalise] leaves a valid digest. */
    fun isWellFormed(value: String?): Boolean = value != null && HEX_DIGEST.matches(value)

    /** The digest of [file]'s contents. */
    fun of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
