/*
 * Renders the preference-study dispatch panel and, once the dispatched job reports DONE, an edit
 * button that opens the author preference file. ChapterPreferencePanel passes a fixed job spec to
 * DispatchPanel and supplies extra content that receives the DispatchView. That content shows the
 * button and any error. A click launches a coroutine that looks up the file node on the IO
 * dispatcher and passes its id and path to openChapter. A missing node or a thrown exception is
 * written to the shared error state instead, and the panel renders it below the button.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 电脑端提炼写作偏好后写下的作者偏好文件。 */
private const val PREFERENCE_PATH = "写作任务/作者偏好.md"

/** 作者偏好文件的节点（id、path）；电脑端还没写出时为 null。 */
private fun readPreferenceFile(wsId: String): JSONObject? =
    findChapterNode(wsId, PREFERENCE_PATH, PREFERENCE_PATH.substringAfterLast('/'))

/** 逐章写作里的「提炼写作偏好」：下发给电脑端，完成后可打开作者偏好。 */
@Composable
internal fun ChapterPreferencePanel(wsId: String, wsName: String, openAnnotation: (String) -> Unit, openChapter: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on wsId so that switching workspace starts with an empty error; a blank value shows no
    // message.
    val error = remember(wsId) { mutableStateOf("") }
    DispatchPanel(
        wsId = wsId,
        jobKey = "$wsId:PREFERENCE_STUDY",
        kind = WritingJobKind.PREFERENCE_STUDY,
        bookTitle = wsName,
        jobTitle = WritingJobKind.PREFERENCE_STUDY.label,
        enabled = true,
        buttonLabel = "提炼写作偏好",
        buildPrompt = { "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新提炼写作偏好。" },
        buildJob = { WritingJobSpec.PreferenceStudy },
        openAnnotation = openAnnotation,
    ) { view ->
        ChapterWorkbenchOpenButton(scope, wsId, error, openChapter, view)
        if (error.value.isNotBlank()) Text(error.value, color = MelvaNiaTheme.amber, fontSize = 12.sp)
    }
}

@Composable
private fun ColumnScope.ChapterWorkbenchOpenButton(
    scope: CoroutineScope,
    wsId: String,
    errorState: MutableState<String>,
    openChapter: (String, String) -> Unit,
    preferenceView: DispatchView,
) {
    // The button only appears once the job phase is DONE; a null status also hides it.
    if (preferenceView.status?.phase != JobPhase.DONE) return
    TextButton(
        onClick = {
            scope.launch {
                try {
                    // The lookup runs on IO. A null result means the file has not been read yet,
                    // so the error is set and the coroutine returns without opening anything.
                    val file = withContext(Dispatchers.IO) {
                        readPreferenceFile(wsId)
                    } ?: run {
                        errorState.value = "还没有读到作者偏好，请稍后重试。"
                        return@launch
                    }
                    openChapter(file.optString("id"), file.optString("path"))
                } catch (e: Exception) {
                    // Failures in the lookup or in openChapter are reported through the error
                    // state, so they do not escape the coroutine.
                    errorState.value = "打开作者偏好失败：${friendlyError(e)}"
                }
            }
        },
    ) { Text("编辑") }
}
