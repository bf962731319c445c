/*
 * Holds one annotation on a line range of a file as an immutable data class, with a secondary
 * constructor that builds it from an org.json object. Plain text fields and timestamps are read
 * with optString and line numbers and reply counts with optInt. Nullable fields, and the three
 * fields with fallback values, are read with optNullableString. The Elvis fallbacks and orEmpty
 * keep anchorStatus, priority, assigneeKind and labels non-null.
 */
package com.melvania.mobile

import org.json.JSONObject

/**
 * startLine and endLine come from optInt, so a missing or non-numeric value becomes 0 instead of
 * failing; for example, JSON without startLine yields startLine 0. Labels are copied element by
 * element with optString, so a numeric element becomes its text, and a missing labels array gives
 * an empty list.
 */
data class AnnotationInfo(
    val id: String,
    val fileId: String,
    val startLine: Int,
    val endLine: Int,
    val quote: String,
    val body: String,
    val status: String,
    val replyCount: Int,
    val agentStatus: String?,
    val anchorStatus: String = "anchored",
    val priority: String = "normal",
    val labels: List<String> = emptyList(),
    val assignedTo: String? = null,
    val assigneeKind: String = "human",
    val updatedAt: String = "",
    val workspaceId: String = "",
    val shortId: String = "",
    val filePath: String = "",
    val fileName: String = "",
    val agentSkippedReason: String? = null,
    val agentExecutor: String? = null,
    val agentModel: String? = null,
    val agentError: String? = null,
    val agentTaskId: String? = null,
    val createdAt: String = "",
    val anchorConfidence: String? = null,
) {
    /** 服务端的批注 JSON；缺的字段取上面的默认值。 */
    constructor(o: JSONObject) : this(
        id = o.optString("id"),
        fileId = o.optString("fileId"),
        startLine = o.optInt("startLine"),
        endLine = o.optInt("endLine"),
        quote = o.optString("quote"),
        body = o.optString("body"),
        status = o.optString("status"),
        replyCount = o.optInt("replyCount"),
        agentStatus = o.optNullableString("agentStatus"),
        anchorStatus = o.optNullableString("anchorStatus") ?: "anchored",
        priority = o.optNullableString("priority") ?: "normal",
        labels = o.optJSONArray("labels")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
        assignedTo = o.optNullableString("assignedTo"),
        assigneeKind = o.optNullableString("assigneeKind") ?: "human",
        updatedAt = o.optString("updatedAt"),
        workspaceId = o.optString("workspaceId"),
        shortId = o.optString("shortId"),
        filePath = o.optString("filePath"),
        fileName = o.optString("fileName"),
        agentSkippedReason = o.optNullableString("agentSkippedReason"),
        agentExecutor = o.optNullableString("agentExecutor"),
        agentModel = o.optNullableString("agentModel"),
        agentError = o.optNullableString("agentError"),
        agentTaskId = o.optNullableString("agentTaskId"),
        createdAt = o.optString("createdAt"),
        anchorConfidence = o.optNullableString("anchorConfidence"),
    )
}
