package com.melvania.mobile

/**
 * Only the first nine properties are required. The rest default to empty string, null or empty
 * list, except anchorStatus, priority and assigneeKind, which have fixed defaults.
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
    val createdAt: String = ""
)
