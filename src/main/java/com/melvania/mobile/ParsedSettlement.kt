/*
 * Turns chapter summary markdown plus optional result JSON into a ParsedSettlement, with the
 * result fields taking priority and the markdown supplying the fallback summary.
 */
package com.melvania.mobile

import org.json.JSONObject

data class ParsedSettlement(
    val chapter: Int?,
    val summary: String,
    val upsertCount: Int,
    val mentionCount: Int,
    val newHooks: List<String>,
    val canonCount: Int,
    val thrills: List<ThrillBeat>,
    val outdated: Boolean = false,
)

/**
 * 一章的结算记录：电脑端结算写在「第NNN章-摘要.md」旁边的结果 json（与手机确认同形的 {"result": …}）给出章号、
 * 摘要与各项条数，摘要 md 的「## 爽点」段给出爽点。没有结果 json 时，摘要取 md 里爽点段之前的文字，条数为 0。
 */
fun parseSettlement(md: String, json: String?): ParsedSettlement {
    /**
     * A null json gives an empty object, so every count becomes 0 and the summary falls back to
     * the markdown, while a json without "result" throws.
     */
    val r = json?.let { JSONObject(it).getJSONObject("result") } ?: JSONObject()
    fun count(key: String) = r.optJSONArray(key)?.length() ?: 0
    return ParsedSettlement(
        if (r.has("chapter") && !r.isNull("chapter")) r.optInt("chapter") else null,
        r.optString("summary").ifBlank { md.substringBefore("## 爽点").trim() },
        count("upsert"), count("mentions"),
        r.optJSONArray("newHookCandidates").objects().map { it.optString("title") },
        count("canonUpdates"), Thrills.parse(md),
    )
}
