/*
 * Lists plan presets with their genre tags, maps genre names to a default preset id, and holds the
 * option values and limits for batch jobs, backfill and inspiration-mode input.
 */
package com.melvania.mobile

// ── 预设 & 推荐 ──
val PLAN_PRESET_LIST: List<PlanPresetInfo> = listOf(
    PlanPresetInfo("fantasy", "玄幻 · 逆境成长", "有限优势、阶段破局、成长有代价", listOf("玄幻", "系统")),
    PlanPresetInfo("immortal", "仙侠 · 修行群像", "修行规则、宗门关系、理念与选择", listOf("仙侠")),
    PlanPresetInfo("urban", "都市 · 事业破局", "生活困境、专业能力、可见回报", listOf("都市", "文娱", "系统")),
    PlanPresetInfo("science", "科幻 · 未知探索", "核心假设、可观察规则、文明选择", listOf("科幻")),
    PlanPresetInfo("mystery", "悬疑 · 公平推理", "线索可追溯、误导有来源、揭晓有依据", listOf("悬疑")),
    PlanPresetInfo("rules", "怪谈 · 规则解谜", "规则自洽、试探有代价、副本有变化", listOf("规则怪谈", "无限流", "悬疑", "玄幻")),
    PlanPresetInfo("apocalypse", "末世 · 生存建设", "资源收支、危机选择、团队信任", listOf("末世", "科幻", "玄幻")),
    PlanPresetInfo("farming", "种田 · 经营日常", "投入与回报、生活改善、邻里关系", listOf("种田", "历史", "都市", "仙侠")),
    PlanPresetInfo("romance", "言情 · 双向成长", "双方诉求、相处细节、关系变化", listOf("言情", "快穿")),
    PlanPresetInfo("ancient", "古言 · 身份与抉择", "时代制度、身份阻碍、感情与自主", listOf("古言", "言情", "历史")),
)

/**
 * Each value is an id from PLAN_PRESET_LIST; tags such as "系统" or "历史" have no entry here.
 */
val GENRE_DEFAULT_PRESET: Map<String, String> = mapOf(
    "玄幻" to "fantasy", "仙侠" to "immortal", "都市" to "urban",
    "科幻" to "science", "末世" to "apocalypse", "悬疑" to "mystery",
    "规则怪谈" to "rules", "言情" to "romance", "古言" to "ancient", "种田" to "farming",
)

/**
 * Returns "" for blank input or no match; e.g. "悬疑规则怪谈" has no exact key, so the longest contained
 * key "规则怪谈" wins and gives "rules" rather than "mystery".
 */
fun defaultPresetFor(genre: String): String {
    val g = genre.trim()
    if (g.isEmpty()) return ""
    GENRE_DEFAULT_PRESET[g]?.let { return it }
    // 无精确匹配时，按题材名从长到短取第一个被包含的
    return GENRE_DEFAULT_PRESET.keys.sortedByDescending { it.length }
        .firstOrNull { g.contains(it) }
        ?.let { GENRE_DEFAULT_PRESET.getValue(it) }
        ?: ""
}
// ── 待办任务 ──
val BATCH_SIZES: List<Int> = listOf(3, 4, 5)
/**
 * Equals the first entry in BATCH_SIZES.
 */
const val BATCH_DEFAULT = 3

// ── 参数 ──
/** 补齐细纲末尾可选的重算章范围。 */
val BACKFILL_TAIL_OPTIONS: List<Int> = listOf(0, 3, 5, 10)
// ── 灵感模式输入上限 ──
const val SYNOPSIS_MIN_CHARS = 30
const val SYNOPSIS_MAX_CHARS = 1000
