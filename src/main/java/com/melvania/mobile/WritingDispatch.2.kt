package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Stage name for a writing job kind; null when the kind has none. */
private val WritingJobKind.routeStage: String?
    get() = when (this) {
        WritingJobKind.IDEATE, WritingJobKind.SEGMENT_PLAN, WritingJobKind.PLAN_STEP,
        WritingJobKind.ANCHOR, WritingJobKind.GROWTH,
        WritingJobKind.HOOK_PLAN_GENERATE -> "plan"
        WritingJobKind.STRUCTURE_STUDY, WritingJobKind.STYLE_STUDY -> "distill"
        WritingJobKind.PERSONA_STUDY -> "persona"
        WritingJobKind.PREFERENCE_STUDY -> "revise"
        WritingJobKind.SETTLE -> "settle"
        WritingJobKind.HOOK_PLAN_CHECK -> "audit"
        WritingJobKind.REBUILD_ANALYSIS -> "rebuild"
        WritingJobKind.RADAR, WritingJobKind.SHORT_RADAR -> "radar"
        else -> null
    }

/**
 * Read a workspace file's text, one line per stored line.
 * Null when no non-directory node of that name exists at the path.
 */
suspend fun readWorkspaceText(wsId: String, path: String): String? =
    withContext(Dispatchers.IO) {
        // A path without '/' gives an empty parent and uses the whole path as the name.
        val parent = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        val kids = Api.children(wsId, parent, name)
        val id = (0 until kids.length()).asSequence()
            .mapNotNull { kids.optJSONObject(it) }
            .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
            ?.optString("id").orEmpty()
        // A match with no id counts as not found, the same as no match.
        if (id.isEmpty()) return@withContext null
        val lines = Api.nodeTextAll(id).optJSONArray("lines") ?: org.json.JSONArray()
        buildString {
            for (i in 0 until lines.length()) {
                // Every stored line, the last one included, gets a trailing newline. An entry with
                // no text becomes an empty line.
                append(lines.optJSONObject(i)?.optString("text").orEmpty()).append('\n')
            }
        }
    }

/** Session slots JSON → SessionSlots (null when the input is null). */
fun parseSessionSlots(j: JSONObject?): SessionSlots? {
    if (j == null) return null
    val arr = j.optJSONArray("active") ?: org.json.JSONArray()
    // Entries without a sessionId are dropped after mapping, so active holds only slots with an
    // id.
    val active = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
        SessionSlot(
            id = it.optString("sessionId"),
            kind = it.optString("kind"),
            deviceName = optNullableString(it, "deviceName"),
            startedAt = optNullableString(it, "startedAt"),
        )
    }.filter { it.id.isNotEmpty() }
    // -1 marks a limit the input did not carry.
    return SessionSlots(
        limit = if (j.has("limit")) j.optInt("limit", -1) else -1,
        active = active,
    )
}

/** User-facing name for the kinds of sessions that hold a quota slot. */
fun sessionKindLabel(kind: String): String = when (kind) {
    "mobile_agent" -> "手机上的云端助手"
    "desktop_chat" -> "电脑端的云端助手对话"
    "cloud_writer" -> "云端写作"
    "annotation_task" -> "手机 / 网页下发的任务"
    else -> "云端助手"
}

/**
 * Queued-too-long hint: once a job has been queued for at least
 * QUEUE_HINT_AFTER_SECONDS, explain why it is still waiting — all slots
 * taken (with the limit and the count in use), or the desktop has not
 * picked it up yet. Null = show nothing yet.
 */
fun queueHint(queuedSeconds: Long, slots: SessionSlots?): String? {
    if (queuedSeconds < QUEUE_HINT_AFTER_SECONDS) return null
    // Null slots skip the quota message and fall through to the desktop hint.
    if (slots != null && slots.full) {
        return "云端助手名额已满（套餐上限 ${slots.limit} 个，正在占用 ${slots.active.size} " +
            "个）：这条任务在排队，等其中一个做完会自动开始；也可以结束其中一个。"
    }
    // Whole minutes, rounded down: 95 seconds reads as 1 minute, and 30–59 seconds uses the
    // wording without a count.
    val mins = queuedSeconds / 60
    return if (mins >= 1) {
        "已排队 $mins 分钟，电脑端还没领取。请确认电脑上的青羽在运行并保持登录" +
            "（窗口关掉也没关系，会自动在后台打开）；也可以取消这次下发重新来。"
    } else {
        "已排队一会儿，电脑端还没领取。请确认电脑上的青羽在运行并保持登录" +
            "（窗口关掉也没关系，会自动在后台打开）；也可以取消这次下发重新来。"
    }
}

const val QUEUE_HINT_AFTER_SECONDS = 30L
