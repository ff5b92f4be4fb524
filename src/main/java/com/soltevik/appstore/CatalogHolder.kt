package com.soltevik.appstore

/**
 * Process-lifetime, in-memory hand-off of a loaded catalog. Null until a
 * catalog has been stored; cleared when the process dies.
 */
object CatalogHolder {
    @Volatile
    var loaded: CatalogRepository.Loaded? = null
}
