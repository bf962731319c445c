package com.melvania.mobile

import org.json.JSONObject

const val COCKPIT_PATH = "写作任务/驾驶舱快照.json"

private const val GROWTH_FALLBACK =
    "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机复核成长阶梯」。"

const val LADDER_FILE = "立项规划/成长阶梯.md"

data class CockpitTodo(
    val kind: String,
    val text: String,
    val priority: Int,
)

fun parseCockpit(raw: String): CockpitView? {
    /**
     * A parse failure yields null instead of throwing, so callers handle corrupt and wrong-version
     * snapshots the same way.
     */
    val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    if (root.optInt("v") != 1) return null
    /**
     * For example, has=true, version=3 and currentNode "X" give "锚点卡 v3 · 当前 X". A missing anchor
     * object leaves anchor null.
     */
    val anchor = root.optJSONObject("anchor")?.let { a ->
        if (!a.optBoolean("has")) "还没有锚点卡"
        else "锚点卡 v${a.optInt("version")}${a.optNullableString("currentNode")?.let { " · 当前 $it" } ?: ""}"
    }
    val oneClick = root.optJSONObject("oneClick")?.let { o ->
        val action = when (o.optString("mode")) {
            "backfill" -> "存量书接入"
            "batch" -> "按批连写"
            else -> "一键成书"
        }
        // Unknown states are shown as their raw text.
        val state = when (o.optString("state")) {
            "running" -> "进行中" + (o.optNullableString("current")?.let { "：$it" } ?: "")
            "paused" -> "已暂停" + (o.optNullableString("pause")?.let { "：$it" } ?: "")
            "review" -> "等你确认成长阶梯"
            "done" -> "已完成"
            else -> o.optString("state")
        }
        "$action · $state（${o.optInt("done")}/${o.optInt("total")}）"
    }
    val next = root.optJSONObject("next")
    val todos = root.optJSONArray("todos")?.let { arr ->
        (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .mapNotNull { obj ->
                val text = obj.optString("text").trim()
                // Entries with blank text are dropped, and a missing priority defaults to 7.
                if (text.isEmpty()) null
                else CockpitTodo(obj.optString("kind"), text, obj.optInt("priority", 7))
            }
    } ?: next?.takeIf {
        // 没有 todos 时由 next 合成；key=write 不算待办。
        it.optString("key") != "write" && it.optString("text").isNotBlank()
    }?.let {
        listOf(CockpitTodo(it.optString("key"), it.optString("text"),
            TODO_PRIORITY[it.optString("key")] ?: 7))
    } ?: emptyList()
    /**
     * growthActions keeps only "review" and "detail" and discards any other action names.
     */
    return CockpitView(
        generatedAt = root.optString("generatedAt"),
        next = next?.optString("text") ?: "",
        alerts = root.optStringList("alerts"),
        growth = root.optJSONObject("growth")?.optJSONArray("lines")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList(),
        anchor = anchor,
        oneClick = oneClick,
        todos = todos,
        growthActions = root.optJSONObject("growth")?.optStringList("actions")
            ?.filter { it == "review" || it == "detail" } ?: emptyList(),
    )
}

/** 由 next 合成待办时按 key 取优先级，查不到按 7。 */
private val TODO_PRIORITY = mapOf(
    "pending" to -1, "rebuild" to 0, "settle" to 1, "hooks" to 2,
    "dueNext" to 3, "thrill" to 4, "plan" to 5, "first" to 6, "host" to 9,
)

private fun JSONObject.optStringList(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    // Blank entries are dropped here, while growth keeps blanks as they are.
    return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
}

/**
 * 多书待办：每本取前 3 条，跨书按 priority 升序。
 */
fun crossBookTodos(books: List<Pair<String, String>>, views: Map<String, CockpitView>): List<CrossBookTodo> =
    books.flatMap { (bookId, bookTitle) ->
        views[bookId]?.todos?.take(3)?.map {
            CrossBookTodo(bookId, bookTitle, it.kind, it.text, it.priority)
        } ?: emptyList()
    }.sortedBy { it.priority }

/** 待办 kind → 跳转目标；其它返回 null，只显示。 */
fun todoDestination(kind: String): String? = when (kind) {
    "settle", "pending" -> "settle"
    "plan" -> "plan"
    "hooks", "dueNext" -> "hooks"
    "rebuild" -> "rebuild"
    else -> null
}

fun todoActionLabel(kind: String): String = if (kind == "pending") "预览" else "去处理"

/** ISO 时间 → 相对时间文字；解析不了返回空串。 */
fun agoText(iso: String, nowMs: Long): String {
    val instant = parseEventInstant(iso) ?: return ""
    // A timestamp in the future clamps to 0 and reads "刚刚". Integer division truncates, so 125
    // minutes gives "2 小时前" and 1500 minutes gives "1 天前".
    val mins = ((nowMs - instant.toEpochMilli()) / 60000).coerceAtLeast(0)
    return when {
        mins < 1 -> "刚刚"
        mins < 60 -> "$mins 分钟前"
        mins < 1440 -> "${mins / 60} 小时前"
        else -> "${mins / 1440} 天前"
    }
}

/** 显示旧快照时卡头的说明文字。 */
fun cockpitStaleNote(hostOnline: Boolean, state: String, error: String?): String = when {
    // The offline check comes first, so an offline host shows this note whatever the state is.
    !hostOnline -> "托管电脑不在线：下面是上次读到的"
    state == "loading" || state == "idle" -> "正在读最新的，下面先显示上次读到的"
    state == "missing" -> "电脑端现在没有这本书的快照（可能已移出书架或换了托管电脑）：下面是上次读到的"
    state == "bad" -> "新快照的格式认不出来（请更新手机和电脑端）：下面是上次读到的"
    else -> "读不到最新的（${error ?: "原因不明"}）：下面是上次读到的"
}
