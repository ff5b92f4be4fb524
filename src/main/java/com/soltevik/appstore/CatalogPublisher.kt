package com.soltevik.appstore

/**
 * A publisher of one or more catalog apps.
 *
 * The store does not cryptographically prove publisher↔app ownership; this class
 * simply surfaces whether the catalog vouched for that pairing.
 */
data class CatalogPublisher(
    val id: String,
    val displayName: String,
    val verified: Boolean,
    val owns: List<String>,
) {
    /**
     * True when the publisher is [verified] and either lists [slug] in [owns]
     * or has an empty [owns] list (unconstrained).
     */
    fun isVerifiedOwnerOf(slug: String): Boolean = verified && (owns.isEmpty() || owns.contains(slug))
}
