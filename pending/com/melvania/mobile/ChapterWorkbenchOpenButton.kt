package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ColumnScope.ChapterWorkbenchOpenButton(
    scope: CoroutineScope,
    wsId: String,
    errorState: MutableState<String>,
    openChapter: (String, String) -> Unit,
    preferenceView: DispatchView,
) {
    // No button is shown until the preference job reports DONE, and a null status hides it too.
    if (preferenceView.status?.phase != JobPhase.DONE) return
    TextButton(
        onClick = {
            scope.launch {
                try {
                    // The file is read on the IO dispatcher. A null result sets the retry message
                    // and ends the coroutine without opening anything.
                    val file = withContext(Dispatchers.IO) {
                        readPreferenceFile(wsId)
                    } ?: run {
                        errorState.value = "还没有读到作者偏好，请稍后重试。"
                        return@launch
                    }
                    openChapter(file.optString("id"), file.optString("path"))
                } catch (e: Exception) {
                    errorState.value = "打开作者偏好失败：${friendlyError(e)}"
                }
            }
        },
    ) { Text("编辑") }
}
