package com.melvania.mobile

/**
 * Private at top level, so only code in this same file can create or read it.
 */
private data class OcrImportResult(val created: Int, val updated: Int, val parts: Int, val unrecorded: Int)
