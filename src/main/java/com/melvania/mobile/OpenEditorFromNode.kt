/*
 * Resolves a path from a JSON payload to a workspace node by listing its parent directory's
 * children, then opens that node in the editor and reports failures through errorState.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Finds the node for the given path among its parent directory's children and opens it in the editor.
private suspend fun openEditorFromNode(
    data: JSONObject,
    openEditor: (String, String) -> Unit,
    wsId: String,
    errorState: MutableState<String>,
) {
    try {
        val path = data.optString("path")
        val name = path.substringAfterLast('/')
        val node = withContext(Dispatchers.IO) {
            // A path without a slash yields an empty parent string. For example, "a/b.md" lists
            // "a" and keeps only an entry whose path is exactly "a/b.md".
            val entries = Api.children(wsId, path.substringBeforeLast('/', ""), name)
            (0 until entries.length()).mapNotNull { index ->
                entries.optJSONObject(index)
            }.firstOrNull { entry -> entry.optString("path") == path }
        } ?: run {
            errorState.value = "没有找到本章正文，请刷新工作台后重试。"
            return
        }
        openEditor(node.optString("id"), path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorState.value = "打开编辑器失败：${friendlyError(e)}"
    }
}
