package com.melvania.mobile

/** Clears the cache and reports whether it succeeded. */
class CacheClearer {
    /**
     * Suspends; a false result means the clear failed.
     */
    suspend operator fun invoke(): Boolean = Api.clearCache()
}
