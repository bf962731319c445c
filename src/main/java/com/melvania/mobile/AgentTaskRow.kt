/*
 * Holds one agent task row and derives status flags from the raw status string, matching several
 * synonyms per state.
 */
package com.melvania.mobile

data class AgentTaskRow(
    val id: String,
    val shortId: String,
    val annotationId: String?,
    val workspaceId: String?,
    val status: String,
    val target: String,
    val model: String?,
    val resultSummary: String?,
    val lastError: String?,
    val nextRetryAt: String?,
    val durationMs: Long?,
    val attempts: Int,
    val maxAttempts: Int,
    val createdAt: String
) {
    val queued: Boolean get() = status == "queued" || status == "pending"
    val running: Boolean get() = status == "claimed" || status == "running" || status == "processing"
    val failed: Boolean get() = status == "failed" || status == "dead"
    /**
     * Includes every failed status, so failed or dead rows are also finished; an unrecognized
     * status leaves all four flags false.
     */
    val finished: Boolean
        get() = status == "succeeded" || status == "completed" || failed ||
            status == "cancelled" || status == "canceled"
}
