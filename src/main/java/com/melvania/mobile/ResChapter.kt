/*
 * Immutable chapter record where pending, mood, thrill, tension and settledAt have defaults, and
 * tension may be null.
 */
package com.melvania.mobile

data class ResChapter(
    val ch: Int, val nodeId: String, val path: String, val title: String, val state: String,
    val words: Int, val summary: String, val pending: Boolean = false,
    val mood: String = "", val thrill: Int = 0,
    val tension: Double? = null, val settledAt: String = ""
)
