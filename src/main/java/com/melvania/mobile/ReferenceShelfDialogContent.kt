/*
 * Shows the reference-shelf window: a dialog holding a scrollable column with a title, an
 * explanatory note, a dispatch panel bound to the REFERENCE_SHELF job kind, and a close button.
 * ReferenceShelfDialog supplies the dialog frame and forwards its callbacks to the content. The
 * content gives the panel a fixed job spec and a fallback prompt, and the panel's trailing slot
 * renders ReferenceShelfControls with the view it is given.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
private fun ReferenceShelfDialogContent(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("参考书架", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "查看并管理托管电脑的参考书架；可以把本空间的文本文件或章节目录加入书架。书名随书架清单供手机读取，电脑本机参考书的正文仍保留在电脑。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
        // Older desktop clients cannot run this job; they are told to reply with an update hint instead.
        val legacyPrompt = remember<suspend () -> String> {
            { "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新打开参考书架。" }
        }
        // The string argument is ignored, so every call yields WritingJobSpec.ReferenceShelf, and
        // remember keeps one lambda instance across recompositions.
        val specFor = remember<(String) -> WritingJobSpec> { { _ -> WritingJobSpec.ReferenceShelf } }
        // The panel key joins the workspace id with the kind, so workspace "w1" gets the key
        // "w1:REFERENCE_SHELF".
        DispatchPanel(wsId, "$wsId:REFERENCE_SHELF", WritingJobKind.REFERENCE_SHELF, wsName,
            "管理参考书架", true, buttonLabel = "打开参考书架",
            buildPrompt = legacyPrompt, buildJob = specFor, localTask = true,
            localTaskTitle = "连接电脑端书架",
            localTaskDescription = "使用托管电脑上已有的参考书架；首次连接占用一条批注。",
            openAnnotation = openAnnotation,
        ) { view -> ReferenceShelfControls(wsId, wsName, view, openAnnotation) }
        TextButton(onClick = onDismiss) { Text("关闭") }
    }
}

/** 参考书架窗口：连接电脑端书架，查看、加入和移出参考书。 */
@Composable
fun ReferenceShelfDialog(wsId: String, wsName: String, onDismiss: () -> Unit, onOpenFile: (String) -> Unit) {
    // Turning off the platform default width lets fillMaxWidth span the whole screen, less the
    // surface's 12 dp padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.padding(12.dp), shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // onOpenFile is handed down as openAnnotation, which reaches both the dispatch panel
            // and the shelf controls.
            ReferenceShelfDialogContent(wsId, wsName, onOpenFile, onDismiss)
        }
    }
}
