package com.melvania.mobile

/**
 * Tallies of created, updated and skipped items.
 */
internal data class ImportResult(val created: Int, val updated: Int, val skipped: Int)
