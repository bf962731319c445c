/*
 * Turns the prompt-library response into a PromptLibrary, and converts a
 * placeholder-key-to-variant-id selection between a map and a JSON string. parsePromptLibrary
 * skips malformed units and variants one by one rather than failing. It returns null only when
 * payload or units are absent or no unit survives.
 */
@file:JvmName("PromptLibraryKt")

package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析提示词库响应 → 库；缺字段或没有有效条目时返 null。
 *
 * 形状：{"version": "...", "payload": {"units": [{
 *   "key","title","group","note","selectable","variants":[{"id","title","note","body"}]
 * }]}}。
 */
fun parsePromptLibrary(root: JSONObject): PromptLibrary? {
    val p = root.optJSONObject("payload") ?: return null
    val unitsArr = p.optJSONArray("units") ?: return null
    val units = (0 until unitsArr.length()).mapNotNull { i ->
        val u = unitsArr.optJSONObject(i) ?: return@mapNotNull null
        val key = u.optString("key").trim()
        val title = u.optString("title").trim()
        if (key.isEmpty() || title.isEmpty()) return@mapNotNull null
        val varArr = u.optJSONArray("variants")
        // A missing variants array gives the empty range 0 until 0, so the non-null assertion
        // below runs only when varArr exists.
        val variants = (0 until (varArr?.length() ?: 0)).mapNotNull { j ->
            val v = varArr!!.optJSONObject(j) ?: return@mapNotNull null
            val vid = v.optString("id").trim()
            val vt = v.optString("title").trim()
            if (vid.isEmpty() || vt.isEmpty()) return@mapNotNull null
            val body = v.optString("body")
            if (body.isBlank()) return@mapNotNull null
            // A variant with an empty id or title, or a blank body, is skipped; id and title are
            // cut to 40 chars, note to 60.
            PromptVariant(vid.take(40), vt.take(40), v.optString("note").trim().take(60))
        }
        // group 为空时归"其他"，截到 20 字；note 截到 60 字。
        val group = u.optString("group").trim().ifEmpty { "其他" }.take(20)
        val note = u.optString("note").trim().take(60)
        // A missing selectable flag defaults to true, and a unit whose variants all failed is
        // still kept.
        PromptUnit(key.take(40), title.take(40), group, note, u.optBoolean("selectable", true), variants)
    }
    if (units.isEmpty()) return null
    return PromptLibrary(root.optString("version").trim().ifEmpty { "server" }, units)
}

/** 解析 占位键 → 变体 id 的 JSON；为空或无法解析时返空映射。 */
fun parsePromptVariants(json: String?): Map<String, String> {
    if (json.isNullOrBlank()) return emptyMap()
    // Malformed JSON gives an empty map instead of throwing.
    val o = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
    val out = mutableMapOf<String, String>()
    o.keys().forEach { k ->
        val kk = k.trim(); val vv = o.optString(k).trim()
        if (kk.isNotEmpty() && vv.isNotEmpty()) out[kk] = vv
    }
    return out
}

/** 占位键 → 变体 id 映射转 JSON；空映射返空串，空白键值跳过。 */
fun promptVariantsJson(map: Map<String, String>): String {
    if (map.isEmpty()) return ""
    val o = JSONObject()
    // Blank pairs are dropped, so a non-empty map whose entries are all blank yields "{}" rather
    // than "".
    map.forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank()) o.put(k, v) }
    return o.toString()
}
