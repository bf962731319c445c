package com.melvania.mobile

/** Returns the current cache size in bytes. */
class CacheSizeLoader {
    /**
     * Suspends, so it must be called from a coroutine, not directly from composition.
     */
    suspend operator fun invoke(): Long = Api.cacheSizeBytes()
}
