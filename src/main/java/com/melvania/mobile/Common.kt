/*
 * Small helpers shared across screens. They move blocking work to the IO dispatcher, read JSON
 * fields with null handling, and parse and format timestamps. They also format sizes, counts and
 * points, turn errors and task statuses into Chinese text, and parse the desktop agent reply into
 * a DesktopAgentState. Several helpers exist both as a top-level function and as an extension that
 * delegates to it, and each such extension carries its own @JvmName.
 */
package com.melvania.mobile

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── 各页面共用的小工具 ────────────────────

/** 在 IO 线程上跑一段阻塞调用（网络、磁盘），结果带回调用方的协程。 */
suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

/** 字段缺失、为 JSON null 或为空串时返回 null（optString 会把 null 读成 "null"）。 */
fun optNullableString(o: JSONObject, key: String): String? =
    if (!o.has(key) || o.isNull(key)) null else o.optString(key).takeIf { it.isNotEmpty() }

/**
 * Without its own JVM name, this extension would compile to the same static signature,
 * (JSONObject, String), as the top-level function above, and the two would clash.
 */
@JvmName("optNullableStringOf")
fun JSONObject.optNullableString(key: String): String? = optNullableString(this, key)

/** 服务端事件时间（ISO-8601，带或不带时区）→ Instant；解析不了为 null。 */
fun parseEventInstant(s: String): Instant? {
    // A blank string returns null before either parser is tried.
    if (s.isBlank()) return null
    // Instant.parse reads the form ending in Z; when it fails, OffsetDateTime.parse is tried for a
    // numeric offset such as +08:00.
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
}

@JvmName("parseEventInstantOf")
fun String.parseEventInstant(): Instant? = parseEventInstant(this)

/**
 * DateTimeFormatter is immutable, so one shared instance serves every call; the zone is applied in
 * fmtTime, not here.
 */
private val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** ISO 时间 → 本地「yyyy-MM-dd HH:mm」；解析不了原样返回。 */
fun fmtTime(iso: String): String =
    parseEventInstant(iso)?.atZone(ZoneId.systemDefault())?.format(TIME_FMT) ?: iso

/** 额度（按人民币计）→ 积分文字，最多两位小数。 */
fun fmtPoints(value: Double): String =
    String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.') + " 积分"

/** 给用户看的错误文字：服务端的 message 优先，网络错误给一句中文。 */
fun friendlyError(e: Throwable): String = when (e) {
    is ApiException -> e.message?.takeIf { it.isNotBlank() } ?: "请求失败（${e.code}）"
    is java.io.IOException -> "网络连接失败，请检查网络后重试"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
}

@JvmName("friendlyErrorOf")
fun Throwable.friendlyError(): String = friendlyError(this)

/** 字节数 → 「512 B / 12.3 KB / 4.5 MB / 1.2 GB」。 */
fun fmtBytes(bytes: Long): String = when {
    // Each bound is exclusive: 1023 gives 1023 B, 1536 gives 1.5 KB and 1048576 gives 1.0 MB.
    bytes < 1024 -> "$bytes B"
    bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    else -> String.format(Locale.US, "%.1f GB", bytes / 1024.0 / 1024.0 / 1024.0)
}

/** 字节数 → 「12.3 KB」（章节文件的小体量）。 */
fun fmtKb(bytes: Long): String = String.format(Locale.US, "%.1f KB", bytes / 1024.0)

/** 字数 → 「8600」或「1.2 万」。 */
fun fmtChars(chars: Int): String =
    if (chars < 10_000) chars.toString() else String.format(Locale.US, "%.1f 万", chars / 10_000.0).replace(".0 万", " 万")

/**
 * Extensions are compared after lowercasing, so README.MD matches; a name without a dot yields an
 * empty extension, which never matches.
 */
private val TEXT_EXTENSIONS = setOf("md", "markdown", "txt", "text", "json", "yaml", "yml", "csv", "log", "xml", "html")

/** 按扩展名判断是不是能在阅读器里打开的文本文件。 */
fun isTextFileName(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS

@JvmName("assistantDisplayTextOf")
internal fun String.assistantDisplayText(): String = assistantDisplayText(this)

/** 云端助手任务仍在进行的状态。 */
val AGENT_ACTIVE_STATES = setOf("queued", "claimed", "running")

/** 助手任务状态 → 中文。 */
fun agentStatusLabel(status: String?): String = when (status) {
    "queued" -> "排队中"
    "claimed" -> "电脑端已领取"
    "running" -> "执行中"
    "succeeded" -> "已完成"
    "failed" -> "执行失败"
    "cancelled" -> "已取消"
    "dead" -> "多次重试后失败"
    // A null status and an empty status both read as not dispatched; any other unknown status is
    // shown as the raw string.
    null, "" -> "未派发"
    else -> status
}

/** 服务端没把任务派给电脑端的原因 → 中文；没有原因时为 null。 */
fun agentSkipLabel(reason: String?): String? = when (reason) {
    // Like agentStatusLabel, this returns an unknown reason unchanged, but a null or empty reason
    // gives null rather than text.
    null, "" -> null
    "host_offline" -> "托管电脑不在线"
    "no_host" -> "这个空间还没有托管电脑"
    "agent_disabled" -> "这个空间关闭了云端助手"
    "quota_exceeded" -> "今日助手额度已用完"
    "session_limit" -> "云端助手名额已满"
    else -> reason
}

/** 批注的锚点失效（原文已改动、找不到原句），需要重新定位。 */
fun needsRelocation(info: AnnotationInfo): Boolean = info.anchorStatus == "orphaned"

/** 回复一条批注（任务回信）。 */
fun replyAnnotation(annotationId: String, body: String): JSONObject = Api.reply(annotationId, body)

/** 模型价格（每百万 token 的积分）；没有价格为 null。 */
fun parseAssistantPricing(o: JSONObject?): AssistantPricing? = o?.let {
    // Each price missing from the object reads as 0.0; only a null object yields null pricing.
    AssistantPricing(
        input = it.optDouble("input", 0.0), output = it.optDouble("output", 0.0),
        cacheRead = it.optDouble("cacheRead", 0.0), cacheWrite = it.optDouble("cacheWrite", 0.0),
        cacheWrite1h = it.optDouble("cacheWrite1h", 0.0),
    )
}

/** 助手名里去掉括注后的短名字，放进按钮与提示。 */
val DesktopModel.shortLabel: String get() = label.substringBefore('（').substringBefore('(').trim().ifEmpty { label }

/**
 * 电脑端助手状态（Api.desktopAgent 的回包）→ DesktopAgentState；image 为真时取生图助手。
 * 回包为空时为 null。
 */
fun parseDesktopAgent(d: JSONObject?, image: Boolean = false): DesktopAgentState? {
    if (d == null) return null
    // A missing array is read as empty, giving an empty models list rather than null.
    val arr = d.optJSONArray(if (image) "imageModels" else "models") ?: org.json.JSONArray()
    // Entries that are not objects are skipped, and an empty label falls back to the key. Models
    // whose key is empty are dropped after mapping.
    val models = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
        DesktopModel(
            key = it.optString("key"), label = it.optString("label").ifEmpty { it.optString("key") },
            desc = it.optNullableString("description"), source = it.optNullableString("source"),
            pricing = parseAssistantPricing(it.optJSONObject("pricing")),
        )
    }.filter { it.key.isNotEmpty() }
    // defaultKey comes from the field that matches image and is not checked against models, so it
    // can name a key that is absent from the list.
    return DesktopAgentState(
        hostBound = d.optBoolean("hostBound"), hostName = d.optNullableString("hostName"),
        online = d.optBoolean("online"), ready = d.optBoolean("ready"),
        models = models, defaultKey = d.optNullableString(if (image) "defaultImageModel" else "defaultModel"),
    )
}
