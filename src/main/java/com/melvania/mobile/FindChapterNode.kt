/*
 * Finds a node by its full path by listing the parent directory's children through Api.children
 * and returning the entry whose "path" matches exactly, or null if none does.
 */
package com.melvania.mobile

import org.json.JSONObject

fun findChapterNode(wsId: String, latestPath: String, name: String): JSONObject? {
    // With no slash in latestPath, substringBeforeLast returns the whole path as the parent.
    val children = Api.children(wsId, latestPath.substringBeforeLast('/'), name)
    return (0 until children.length())
        .mapNotNull { children.optJSONObject(it) }
        .firstOrNull { it.optString("path") == latestPath }
}
