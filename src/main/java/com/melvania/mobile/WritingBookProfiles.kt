package com.melvania.mobile

import org.json.JSONObject

/**
 * Shared shelf-vs-chapter rules for writing books (profiles).
 */
private fun isShelf(p: JSONObject?) = p != null && !p.isNull("isBook") && p.optBoolean("isBook")

/**
 * The local library shelf:
 *  - short-story profiles are never shown
 *  - if any profile is a book → show book profiles only
 *  - otherwise → show every remaining workspace
 */
fun writingShelf(workspaces: List<JSONObject>, profiles: Map<String, JSONObject?>): List<JSONObject> {
    return workspaces.filter { ws ->
        val p = profiles[ws.optString("id")]
        val shortOnly = isShortProfile(p)
        if (shortOnly) return@filter false
        // Any book profile in the map, even one without a listed workspace, hides every non-book
        // workspace.
        if (profiles.values.any { isShelf(it) }) isShelf(p) else true
    }
}

/** Short-story metadata attached to a profile, or null for regular books/chapters. */
fun shortMetaOf(profile: JSONObject?): JSONObject? {
    // Missing settings, a blank "short" value, or unparseable JSON all mean not a short story.
    val raw = profile?.optJSONObject("settings")?.optString("short")?.trim().orEmpty()
    if (raw.isEmpty()) return null
    return runCatching { JSONObject(raw) }.getOrNull()
}

fun isShortProfile(profile: JSONObject?) = shortMetaOf(profile) != null

/** Human title for a writing workspace, read from its profile, falling back to the workspace name. */
fun writingBookTitle(ws: JSONObject, profiles: Map<String, JSONObject?>): String {
    val p = profiles[ws.optString("id")]
    val pt = p?.optString("title")?.trim()
    return if (!pt.isNullOrEmpty()) pt else ws.optString("name")
}
