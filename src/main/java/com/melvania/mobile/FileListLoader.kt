/*
 * Fetches the children of a workspace path and sorts them, directories first, then by name.
 */
package com.melvania.mobile

internal suspend fun loadFileList(wsId: String, p: String): List<NodeInfo> {
    val arr = Api.children(wsId, p)
    return List(arr.length()) { i -> NodeInfo(arr.getJSONObject(i)) }
        .sortedWith(compareByDescending<NodeInfo> { it.isDir }.thenBy { it.name })
}
