/*
 * Maps server-side cloud-writer codes to Chinese UI labels: error codes, run statuses and write
 * verbs. Any unknown value passes through unchanged. It also builds progress text from a run's
 * status and its latest event, and merges event lists by seq so the same event is never listed
 * twice. The status and stage helpers normalize raw fields, and no function keeps any state.
 */
package com.melvania.mobile

/** 云端写作错误码 -> 中文标签。 */
internal val CLOUD_WRITER_ERROR_TEXT: Map<String, String> = mapOf(
    "CLOUD_WRITER_DISABLED" to "云端写作暂未开放",
    "CLOUD_WRITER_NOT_CLOUD" to "只有云空间的书支持交给云端写作",
    "CLOUD_SPACE_READONLY" to "当前云空间为只读，可继续阅读和导出",
    "CLOUD_WRITER_COOLDOWN" to "云端写作暂时冷却中，请稍后再试",
    "CLOUD_WRITER_MODEL_UNSUPPORTED" to "所选助手不支持云端写作，请换一个",
    "AGENT_SESSION_LIMIT" to "正在进行的云端助手已达上限，结束一个后再开始",
    "CLOUD_WRITER_BUSY" to "这本书已经有一个云端写作在运行",
    "CLOUD_WRITER_VIOLATION" to "越界操作次数过多，已自动停止",
    "CLOUD_WRITER_LOST" to "运行失联（容器可能重启了），已自动结束",
    "CLOUD_WRITER_LIMIT" to "达到步数或时长上限，已写入的内容都保留",
    "CLOUD_WRITER_EMPTY" to "助手只返回了思考内容、没有正文",
    "CLOUD_WRITER_UPSTREAM" to "助手请求失败，请稍后重试",
    "CLOUD_WRITER_ERROR" to "运行出现了意外错误",
    "CLOUD_WRITER_RUNNING" to "运行还在进行中，结束后才能撤销",
)

/**
 * A null or empty code gets the generic unknown-error label. An unrecognized code is shown as-is,
 * so "X_NEW" displays as "X_NEW".
 */
internal fun cloudWriterErrorText(code: String?): String {
    if (code.isNullOrEmpty()) return "出现了未知错误"
    return CLOUD_WRITER_ERROR_TEXT[code] ?: code
}

/**
 * Used only by toCloudWriterStage; any stage outside this set falls back to "write".
 */
private val VALID_CLOUD_WRITER_STAGES: Set<String> = setOf("write", "audit", "revise", "settle", "chat")

/** 云端写作运行状态 -> 中文。 */
internal fun cloudWriterStatusText(status: String): String = when (status) {
    "queued" -> "排队中"
    "running" -> "运行中"
    "completed" -> "已完成"
    "failed" -> "失败"
    "cancelled" -> "已停止"
    else -> status
}

/** 写操作动词 -> 中文。 */
internal fun cloudWriterOpText(op: String): String = when (op) {
    "write" -> "改写"
    "mkdir" -> "新建目录"
    "delete" -> "删除"
    else -> op
}

/**
 * 运行进度文案：按状态和最后一个事件（文本或工具调用）给出提示。
 */
internal fun cloudWriterProgress(status: String, events: List<CloudWriterEvent>, pollError: Boolean): String {
    // The checks run in priority order: a poll error outranks everything, then queued status, then
    // the kind of the newest event.
    if (pollError) return "暂时无法更新进度，正在重试…"
    if (status == "queued") return "已提交，正在排队等待助手…"
    // Only the newest event counts. With an empty list, last is null, both kind checks fail and
    // the waiting message is returned.
    val last = events.lastOrNull()
    if (last?.kind == "text") return "助手已返回内容，正在完成任务…"
    if (last?.kind == "tool_call") {
        // A tool name not listed here, or a missing one (optString yields ""), falls through to
        // the generic processing text.
        when (last.payload.optString("name")) {
            "read_file" -> return "正在读取文件…"
            "write_file" -> return "正在写入文件…"
            "edit_file" -> return "正在修改文件…"
            "delete_file" -> return "正在删除文件…"
            "create_dir" -> return "正在创建文件夹…"
            "list_dir" -> return "正在查找文件…"
            "search" -> return "正在搜索内容…"
        }
        return "正在处理任务…"
    }
    // This is also reached for running or ended runs with no events, or when the newest event has
    // some other kind.
    return "等我一下，正在等待助手响应…"
}

/**
 * 按 seq 合并事件：同一 seq 只保留一条，后到的覆盖先到的。返回按 seq 升序。
 */
internal fun mergeCloudWriterEvents(
    existing: List<CloudWriterEvent>,
    incoming: List<CloudWriterEvent>,
): List<CloudWriterEvent> {
    // Incoming is inserted after existing, so on a shared seq the incoming event wins. For
    // example, existing seqs 1 and 2 plus incoming seqs 2 and 3 give 1, the incoming 2, and 3.
    val bySeq = linkedMapOf<Long, CloudWriterEvent>()
    existing.forEach { bySeq[it.seq] = it }
    incoming.forEach { bySeq[it.seq] = it }
    // Sorting is required because map order follows insertion, not seq.
    return bySeq.values.sortedBy { it.seq }
}

/** 运行的终态。 */
private val ENDED_STATUSES: Set<String> = setOf("completed", "failed", "cancelled")

/** 该运行是否已结束。 */
internal fun isCloudWriterRunEnded(status: String?): Boolean = status != null && status in ENDED_STATUSES

/**
 * 云端写作当前所在阶段：只认已知阶段，字段缺失或值不在已知集合时回落 "write"。
 */
internal fun toCloudWriterStage(stage: String?): String = if (stage != null && stage in VALID_CLOUD_WRITER_STAGES) stage else "write"
