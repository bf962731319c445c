/*
 * Filters the Api.children results locally and returns null when nothing matches.
 */
package com.melvania.mobile

import org.json.JSONObject

/** 在 dir 下查名为 name 的首个非目录节点。 */
internal suspend fun openSectionNode(shortWsId: String, dir: String, name: String): JSONObject? {
    val kids = Api.children(shortWsId, dir, name)
    // Entries that are not objects are dropped, and a node with no type field still matches.
    return (0 until kids.length()).mapNotNull { kids.optJSONObject(it) }
        .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
}
