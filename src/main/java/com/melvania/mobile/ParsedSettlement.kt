package com.melvania.mobile

/**
 * chapter may be null; outdated stays false unless a caller sets it.
 */
data class ParsedSettlement(
    val chapter: Int?,
    val summary: String,
    val upsertCount: Int,
    val mentionCount: Int,
    val newHooks: List<String>,
    val canonCount: Int,
    val thrills: List<ThrillBeat>,
    val outdated: Boolean = false,
)
