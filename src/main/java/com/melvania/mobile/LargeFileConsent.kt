package com.melvania.mobile

import java.util.Collections
import java.util.HashSet

/** Remembers per-file confirmation to open a large file. */
object LargeFileConsent {
    /**
     * Synchronized so threads can share it; kept in memory, with no removal method.
     */
    private val confirmed = Collections.synchronizedSet(HashSet<String>())
    fun isConfirmed(nodeId: String) = confirmed.contains(nodeId)
    fun confirm(nodeId: String) { confirmed.add(nodeId) }
}
