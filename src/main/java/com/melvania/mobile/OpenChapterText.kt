/*
 * Picks the chapter's body file out of ChapterInference.scanFiles by chapter number and opens it;
 * a missing entry or an exception becomes an errorState message.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal suspend fun openChapterText(
    wsId: String,
    chapter: Int,
    openChapter: (String, String) -> Unit,
    errorState: MutableState<String>,
) {
    try {
        val file = ChapterInference.scanFiles(wsId, true)[chapter] ?: run {
            errorState.value = "没有找到本章正文，请刷新后重试"
            return
        }
        openChapter(file.nodeId, file.path)
    } catch (e: Exception) {
        errorState.value = "打开正文失败：${friendlyError(e)}"
    }
}
