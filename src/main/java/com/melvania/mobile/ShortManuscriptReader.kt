package com.melvania.mobile

/**
 * Resolve the saved manuscript path (meta.folder, else the dir named after the title or the only
 * dir under 短篇, else a derived fallback) and read it.
 */
class ShortManuscriptReader(private val row: ShortRow) {
    suspend fun run(): String? {
        var folder = row.meta.folder
        if (folder.isBlank()) {
            val arr = Api.children(row.wsId, "短篇")
            val dirs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("type") == "dir" }
            // An exact title match wins even when several dirs exist.
            val exact = dirs.firstOrNull { it.optString("name") == shortFolderName(row.title) }
            val chosen = when {
                exact != null -> exact
                // With no dirs, chosen is null and the title-derived fallback path below is used.
                dirs.size <= 1 -> dirs.singleOrNull()
                // Several dirs and none named after the title: refuse to guess.
                else -> throw ApiException("SHORT_FOLDER_AMBIGUOUS", "找到多个短篇目录，请在文件列表中打开成稿")
            }
            folder = chosen?.optString("path") ?: "短篇/${shortFolderName(row.title)}"
        }
        // The manuscript is always the file 成稿.md inside the resolved folder.
        return readWorkspaceText(row.wsId, "$folder/成稿.md")
    }
}
