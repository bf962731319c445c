/*
 * Opens a chapter planning node from its path by looking the node up off the main thread and then
 * passing its id and path to the openChapter callback. A missing node or any exception is reported
 * by writing a Chinese message into errorState rather than throwing.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openChapterFromPath(
    wsId: String,
    latestPath: String?,
    openChapter: (String, String) -> Unit,
    errorState: MutableState<String>,
) {
    try {
        // A null latestPath throws here and is reported through the catch below.
        val name = latestPath!!.substringAfterLast('/')
        // The lookup runs on Dispatchers.IO, and openChapter and the errorState writes happen back
        // on the caller's context.
        val node = withContext(Dispatchers.IO) { findChapterNode(wsId, latestPath, name) }
        if (node == null) {
            errorState.value = "还没有读到规划文件，请刷新工作台后重试。"
            // Returning early means openChapter is only called with a found node.
            return
        }
        val id = node.optString("id")
        val path = node.optString("path")
        openChapter(id, path)
    } catch (exception: Exception) {
        errorState.value = "打开分段规划失败：${friendlyError(exception)}"
    }
}
