/*
 * Builds the body of a per-workspace directory and hosting dialog: a title, a DispatchPanel set up
 * for the sync-management job kind, and a close button. The constructor keeps the workspace name
 * and id plus two callbacks, and Content reads them when composed. The panel's job key joins the
 * id with the kind, so workspace "w1" gets "w1:SYNC_MANAGEMENT". Its prompt comes from
 * syncManagementWarning, whose text asks only for a reply telling the user to update the desktop
 * client.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SyncManagementDialogContent(
    private val wsName: String,
    private val wsId: String,
    private val openAnnotation: (String) -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun Content() {
        val scrollState = rememberScrollState()
        // The height is capped at 720dp and the column scrolls, so taller content scrolls inside
        // the dialog; padding comes after the scroll modifier, so it scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .verticalScroll(scrollState)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("目录与托管 · $wsName", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)

            // buildJob ignores its argument and always yields SyncManagement; below receives the
            // dispatch view and shows the controls for its annotation.
            DispatchPanel(
                wsId = wsId,
                jobKey = "$wsId:SYNC_MANAGEMENT",
                kind = WritingJobKind.SYNC_MANAGEMENT,
                bookTitle = wsName,
                jobTitle = "管理目录上报",
                enabled = true,
                buttonLabel = "打开目录管理",
                buildPrompt = { syncManagementWarning() },
                buildJob = { WritingJobSpec.SyncManagement },
                localTask = true,
                localTaskTitle = "连接托管电脑",
                localTaskDescription = "查看目录状态并管理上报，连接占用一条批注。",
                openAnnotation = openAnnotation,
                below = { view -> SyncManagementControls(view) },
            )
            // Closing is left to the caller through onDismiss.
            TextButton(onDismiss) { Text("关闭") }
        }
    }
}
