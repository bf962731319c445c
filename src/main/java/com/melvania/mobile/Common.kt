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

@JvmName("optNullableStringOf")
fun JSONObject.optNullableString(key: String): String? = optNullableString(this, key)

/** 服务端事件时间（ISO-8601，带或不带时区）→ Instant；解析不了为 null。 */
fun parseEventInstant(s: String): Instant? {
    if (s.isBlank()) return null
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
}

@JvmName("parseEventInstantOf")
fun String.parseEventInstant(): Instant? = parseEventInstant(this)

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
