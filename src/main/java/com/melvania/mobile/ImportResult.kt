package com.melvania.mobile

/**
 * Tallies of created, updated and skipped items; private, so visible only within this file.
 */
private data class ImportResult(val created: Int, val updated: Int, val skipped: Int)
