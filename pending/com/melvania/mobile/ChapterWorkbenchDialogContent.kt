package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clicks write straight into the caller's state holders.
 */
private class ChapterWorkbenchDialogContent(
    private val wsName: String,
    private val showPlanning: MutableState<Boolean>,
    private val initialAction: String?,
    private val showBatch: MutableState<Boolean>,
    private val chText: MutableState<String>,
    private val chapter: Int?,
    private val wsId: String,
    private val openAnnotation: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val openChapter: (String, String) -> Unit,
    private val openEditor: (String, String) -> Unit,
    private val openSettlement: (Int) -> Unit,
    private val planningRevision: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 720dp cap plus vertical scroll keeps tall workbench content inside the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("逐章写作", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("《$wsName》· 连接托管电脑，查看和编辑本章意图、规划、写作包与自检。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            OutlinedButton(
                onClick = { showPlanning.value = true },
            ) { Text("更新重要设定与规划") }
            // When opened with an initial action the chapter is fixed, so batch continuation and
            // chapter editing are both switched off.
            if (initialAction == null) {
                TextButton(
                    onClick = { showBatch.value = true },
                ) { Text("从指定章节续写最多二十章") }
            }
            OutlinedTextField(
                value = chText.value,
                onValueChange = { value -> chText.value = value.filter(Char::isDigit).take(5) },
                label = { Text("章节") },
                singleLine = true,
                enabled = initialAction == null,
                modifier = Modifier.fillMaxWidth(),
            )
            // Nothing is dispatched or shown for a chapter until one is selected.
            chapter?.let { selectedChapter ->
                DispatchPanel(
                    workspaceId = wsId,
                    jobId = "$wsId:CHAPTER_WORKBENCH:$selectedChapter",
                    kind = WritingJobKind.CHAPTER_WORKBENCH,
                    title = wsName,
                    subtitle = "第 $selectedChapter 章逐章写作",
                    showIntent = true,
                    submitLabel = "打开本章工作台",
                    targetChapter = selectedChapter,
                    loadIntent = { null },
                    payloadProvider = { WritingJobSpec.ChapterWorkbench(selectedChapter) },
                    allowConnect = true,
                    connectLabel = "连接逐章写作",
                    connectDescription = "读取电脑端同一套写作材料与自检规则；连接占用一条批注。",
                    autoConnect = false,
                    openAnnotation = openAnnotation,
                    extraContent = {
                    ChapterWorkbenchPanel(wsId, selectedChapter, openChapter, openEditor, openAnnotation, openSettlement, chText, initialAction, planningRevision)
                    },
                )
            }
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}
