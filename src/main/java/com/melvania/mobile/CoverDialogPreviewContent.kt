/*
 * Renders a cover preview panel's extra controls while its job waits, then always the shared
 * preview actions. All state sits in caller-owned Compose holders: incrementing the inputsRetry
 * and refresh counters is how it asks observers for work, and restoring copies the preview's
 * recorded title, author and synopsis back into the editable fields.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class CoverDialogPreviewContent(private val wsId: String, private val localBookId: String?, private val cloudBookId: String?, private val inputsMatch: Boolean, private val cloudVersion: MutableState<String?>, private val refresh: MutableIntState, private val inputsError: MutableState<String?>, private val inputsRetry: MutableIntState, private val previewInputs: MutableState<WritingJobSpec.BookCover?>, private val title: MutableState<String>, private val author: MutableState<String>, private val synopsis: MutableState<String>) {
    // Panel content: while the job waits, offers retrying the inputs and restoring the preview's inputs.
    @Composable
    fun invoke(scope: ColumnScope, view: DispatchView) {
        // A null status or any phase other than WAITING hides both the retry and restore controls.
        if (view.status?.phase == JobPhase.WAITING) {
            inputsError.value?.let { error ->
                Text(error, color = MelvaNiaTheme.amber, fontSize = 12.sp)
                TextButton({ inputsRetry.intValue += 1 }) { Text(text = "重试读取参数") }
            }
            // Restore appears only when recorded preview inputs exist and inputsMatch is false.
            previewInputs.value?.takeIf { !inputsMatch }?.let { inputs ->
                Text("书名、笔名或简介已更改，请恢复本次参数，或放弃预览后重新生成。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
                TextButton({
                    title.value = inputs.title
                    author.value = inputs.author
                    synopsis.value = inputs.synopsis
                }) { Text(text = "恢复本次参数") }
            }
        }
        // Callbacks clear the stored cloud version or increment refresh.
        CoverPreviewActions(wsId, view, localBookId, cloudBookId, cloudVersion.value, inputsMatch, { cloudVersion.value = null }, { refresh.intValue += 1 })
    }
}
