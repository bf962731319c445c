/*
 * Shows the export options for a whole manuscript: a description line, a choice between Markdown
 * and plain text, a settled-only toggle, and a chapter count. The caller owns all three
 * MutableStates, so this composable only reads the book and flips the two flags.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 全书稿 ──
@Composable
private fun BookChaptersContent(
    exportTxtState: MutableState<Boolean>,
    exportSettledOnlyState: MutableState<Boolean>,
    state: MutableState<WritingBookState?>,
) {
    // Delegating with `by` makes each assignment write straight into the caller's MutableState, so
    // the choice outlives recomposition here.
    var exportTxt by exportTxtState
    var exportSettledOnly by exportSettledOnlyState
    val writingBook by state

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "把正文目录里的章节按章号合并成一份${if (exportTxt) "纯文本" else "Markdown"}，写进工作区「完稿/」；电脑端和手机端都能看到。",
            color = MelvaNiaTheme.textSecondary, fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These buttons set the flag instead of toggling it, so tapping the format that is
            // already chosen changes nothing.
            TextButton(onClick = { exportTxt = false }) {
                markdownButtonContent(exportTxt)
            }
            TextButton(onClick = { exportTxt = true }) {
                txtButtonContent(exportTxt)
            }
        }
        // This one inverts the flag on every tap.
        TextButton(onClick = { exportSettledOnly = !exportSettledOnly }) {
            settledOnlyButtonContent(exportSettledOnly)
        }
        // A null book, or a null list inside it, falls back to 0 through `?: 0`, so a missing book
        // shows 0 and 0.
        Text(
            "已写 ${writingBook?.chapterFiles?.size ?: 0} 章，其中已结算 ${writingBook?.settled?.size ?: 0} 章",
            color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp
        )
    }

}
