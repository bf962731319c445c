/*
 * Creates a file at the given workspace path with fixed Markdown starter text.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun createNotesFile(wsId: String, path: String): JSONObject {
    return Api.createFile(wsId, path, "# 手机任务\n\n这份文件用于从手机连接托管电脑。\n")
}
