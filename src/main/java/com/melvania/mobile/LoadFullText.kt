package com.melvania.mobile

// Lists the parent of `path` and loads the full text of the matching non-directory child.
internal suspend fun loadFullText(path: String, wsId: String): Api.FullText {
    val wantedName = path.substringAfterLast('/')
    // A path without '/' lists the empty parent and uses the whole path as the name.
    val nodes = Api.children(wsId, path.substringBeforeLast('/', ""), wantedName)
    // A directory with the same name never matches.
    val child = (0 until nodes.length()).mapNotNull(nodes::optJSONObject).firstOrNull { it.optString("name") == wantedName && it.optString("type") != "dir" }
        ?: error("尚未读到提示词文件，请稍后重读。")
    return Api.fullText(child.optString("id"))
}
