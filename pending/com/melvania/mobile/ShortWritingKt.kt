package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

private const val SHORT_FALLBACK =
    "这个任务需要新版电脑端青羽 才能执行。请不要执行任何操作，也不要修改任何文件，直接回复一句：「请把电脑端青羽 更新到最新版本后，再从手机发起短篇」。"
private const val SHORT_KB_QUERY = "番茄短故事 创作方法 细纲 写法 爆款"

// 合法字数档位
internal val SHORT_WORDS = listOf(6000, 8000, 12000, 20000)

// 章节数:按字数档位取,其他字数按 8 节算
internal fun shortSections(words: Int): Int = when (words) {
    6000 -> 6
    8000 -> 8
    12000 -> 10
    20000 -> 12
    else -> 8
}

/**
 * Words per section, floored at 300. For example, 12000 / 10 = 1200 and 6000 / 6 = 1000, while an
 * off-list 2000 gives 2000 / 8 = 250, which rises to 300.
 */
private fun shortSectionWords(words: Int): Int = maxOf(300, words / shortSections(words))

// Windows 非法字符换成 _、空白合并、截取 40 字,空了就用默认名
fun shortFolderName(title: String): String {
    // Each illegal character, including line breaks and tabs, is replaced one-for-one, so "a:b"
    // becomes "a_b".
    val base = Regex("[\\\\/:*?\"<>|\\r\\n\\t]").replace(title, "_")
    val collapsed = Regex("\\s+").replace(base, " ").trim().take(40)
    return collapsed.ifEmpty { "未命名短篇" }
}

fun shortJobKey(wsId: String): String = "$wsId:SHORT"

// 选题菜单数据源:没有 payload、channels 或 genres 为空就返回 null
fun parseShortTaxonomy(raw: JSONObject?): ShortTaxonomy? {
    val p = raw?.optJSONObject("payload") ?: return null
    val channels = p.optJSONArray("channels").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o -> o.optString("id") to o.optString("name") } }.filter { it.first.isNotBlank() && it.second.isNotBlank() }.map { (id, name) -> ShortChannel(id, name) } }
    val channelIds = channels.map { it.id }.toSet()
    val genres = p.optJSONArray("genres").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o ->
        val id = o.optString("id").ifBlank { return@mapNotNull null }
        val name = o.optString("name").ifBlank { return@mapNotNull null }
        val ids = o.optJSONArray("channels").let { b -> (0 until (b?.length() ?: 0)).mapNotNull { b?.optString(it) } }
        // 某体裁一个合法都对不上 = 兜底全压合法
        val own = ids.filter { it in channelIds }.ifEmpty { channelIds.toList() }
        ShortGenre(id, name, own, o.optString("hint").ifBlank { null })
    } } }
    val tags = p.optJSONArray("tags").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.let { o -> ShortTag(o.optString("id").ifBlank { return@mapNotNull null }, o.optString("name").ifBlank { return@mapNotNull null }) } } }
    // Checked after parsing, so entries skipped for a blank id or name do not count.
    if (channels.isEmpty() || genres.isEmpty()) return null
    // The version is read from `raw`, not from `payload`.
    return ShortTaxonomy(raw.optString("version", "unknown"), channels, genres, tags)
}

// 读短篇 meta:没有或标了 removed 就返回 null;targetWords 不在档位里退回 8000
fun shortMetaOfProfile(profile: JSONObject?): ShortMeta? {
    val m = shortMetaOf(profile) ?: return null
    if (m.optBoolean("removed")) return null
    return ShortMeta(
        idea = m.optString("idea"),
        targetWords = m.optInt("targetWords", 8000).let { if (it in SHORT_WORDS) it else 8000 },
        channelId = m.optString("channelId"),
        genreId = m.optString("genreId"),
        tagIds = (m.optJSONArray("tagIds") ?: JSONArray()).let { a -> (0 until minOf(a.length(), 3)).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } } },
        channelName = m.optString("channelName"),
        genreName = m.optString("genreName"),
        genreHint = m.optString("genreHint"),
        tagNames = (m.optJSONArray("tagNames") ?: JSONArray()).let { a -> (0 until minOf(a.length(), 3)).mapNotNull { i -> a.optString(i).takeIf { it.isNotBlank() } } },
        taxonomyVersion = m.optString("taxonomyVersion"),
        folder = m.optString("folder"),
        titleInput = m.has("titleInput").takeIf { it }?.let { m.optString("titleInput") },
        auditModel = m.optString("auditModel").takeIf { it.isNotBlank() },
        knowledgeOff = m.optBoolean("knowledgeOff"),
        cloudModel = m.optString("cloudModel").takeIf { it.isNotBlank() },
        writeModel = m.optString("writeModel").takeIf { it.isNotBlank() },
    )
}

// ── 状态/文案 ──
internal fun shortStatusLabel(st: JobStatus): String? {
    val run = WritingJobs.runMarker(st.reply)
    // review 但没有 confirm 动作 = 还在挑选题候选
    if (st.phase == JobPhase.WAITING && run?.state == "review" && "confirm" !in run!!.actions)
        return "选题候选已生成，等你挑选"
    return when {
        st.phase == JobPhase.WAITING && run?.state == "review" -> "创作卡已生成，等你确认"
        st.phase == JobPhase.WAITING && run?.state == "paused" -> "已暂停，等你决定"
        st.phase == JobPhase.WAITING && run?.state == "failed" -> "没有开始，原因见下面"
        st.phase == JobPhase.DONE && run?.state == "done" -> "已完成"
        st.phase == JobPhase.FAILED && st.agentStatus == "cancelled" -> "已暂停（这一轮被取消了）"
        else -> null
    }
}
