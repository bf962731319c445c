package com.melvania.mobile

/**
 * Per-run write budget. Pure state, no Android deps.
 */
class RunBudget(
    private val maxWriteBytes: Long = 2 * 1024 * 1024,
    private val maxFileBytes: Long = 2 * 1024 * 1024,
    private val maxFilesChanged: Int = 50,
) {
    private var writtenBytes = 0L
    private val changedFiles = mutableSetOf<String>()

    /**
     * Reserve budget for one admitted write. Returns null when allowed (and
     * records the usage), or "LIMIT_EXCEEDED".
     */
    fun reserve(path: String, bytes: Int, resultingFileBytes: Long): String? {
        if (writtenBytes + bytes > maxWriteBytes) return "LIMIT_EXCEEDED"
        if (resultingFileBytes > maxFileBytes) return "LIMIT_EXCEEDED"
        // A path that was already counted may keep writing after the file cap is reached; only new
        // paths are refused.
        if (path !in changedFiles && changedFiles.size >= maxFilesChanged) return "LIMIT_EXCEEDED"
        // Usage is recorded only after all three checks pass, so a refused write uses no budget.
        writtenBytes += bytes
        changedFiles += path
        return null
    }
}
