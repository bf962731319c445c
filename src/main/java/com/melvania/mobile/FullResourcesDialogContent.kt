/*
 * Shows a modal dialog that lets the user start the book-resources job for one workspace, and
 * reports that workspace's id through onLoaded when the job finishes. All job settings go to
 * DispatchPanel as fixed values: a BookResources job spec, a local-task title and description, and
 * a fallback prompt. Only wsId, wsName and openAnnotation change from call to call. The column is
 * capped at 720dp and scrolls, so tall panel content stays reachable inside the dialog.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
internal fun FullResourcesDialog(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    onDismiss: () -> Unit,
    onLoaded: (String) -> Unit
) {
    // onDismissRequest fires on a back press or a tap outside the dialog, so those exits and the
    // close button all end in onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Surface(color = MelvaNiaTheme.surface) {
            // verticalScroll comes before padding, so the 18dp inset scrolls along with the
            // content instead of staying fixed at the edges.
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("读取作品资料", fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary, fontSize = 18.sp)
                Text("电脑会整理本书人物、大纲、世界观和章节资料，写入当前空间供手机查看。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                // Prefixing with wsId keeps job keys of different spaces distinct; onFinished calls
                // onLoaded once per finished job.
                DispatchPanel(
                    wsId = wsId,
                    jobKey = wsId + ":BOOK_RESOURCES",
                    kind = WritingJobKind.BOOK_RESOURCES,
                    bookTitle = wsName,
                    jobTitle = "读取作品资料",
                    enabled = true,
                    buttonLabel = "读取作品资料",
                    // 不认识此任务的电脑端只会回复更新提示（空白提示不会下发）
                    buildPrompt = { "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新读取作品资料。" },
                    buildJob = { WritingJobSpec.BookResources },
                    localTask = true,
                    localTaskTitle = "连接托管电脑",
                    localTaskDescription = "沿用电脑端的作品资料整理规则，连接占用一条批注。",
                    openAnnotation = openAnnotation,
                    // Report the loaded space once a result is shown
                    onFinished = { onLoaded(wsId) },
                )
                TextButton(onClick = onDismiss) { Text("关闭", color = MelvaNiaTheme.textSecondary) }
            }
        }
    }
}
