package com.melvania.mobile

import androidx.compose.runtime.mutableStateMapOf

/** A per-book "last-change" clock, seeded from the stored timestamp (Api) and updated on every mark. */
object WritingChanges {
    private val changedAt = mutableStateMapOf<String, Long>()

    /**
     * The in-memory value wins, so the stored timestamp is read only until this workspace is
     * marked.
     */
    fun time(workspaceId: String): Long = changedAt[workspaceId] ?: Api.chapterChangedAt(workspaceId)

    fun mark(workspaceId: String, hostTime: Long) {
        Api.rememberChapterChangedAt(workspaceId, hostTime)
        changedAt[workspaceId] = hostTime
    }
}
