/*
 * Builds the per-chapter writing dialog and its batch-writing sub-dialog. ChapterWorkbenchDialog
 * remembers the flags, the chapter text and the planning revision per workspace id. It parses the
 * chapter text into a positive number and passes it, with that state, to a content object that
 * draws the dialog body. Buttons inside the body set the planning and batch flags, and the outer
 * function then shows those dialogs next to the main one. BatchDialog loads the book state and its
 * target chapter count, then lets batchPlanOf decide whether its dispatch panel is enabled.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds MutableState objects owned by ChapterWorkbenchDialog. Writes made here to showPlanning,
 * showBatch or chText are read by that function when it recomposes.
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
            // A preset action hides the batch button and disables the chapter field, so the
            // chapter set on entry stays fixed.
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
            // The panel appears only once the text parses to a positive chapter. The job key
            // embeds the chapter, so each chapter gets its own dispatch entry, e.g.
            // "ws1:CHAPTER_WORKBENCH:7".
            chapter?.let { selectedChapter ->
                DispatchPanel(
                    wsId = wsId,
                    jobKey = "$wsId:CHAPTER_WORKBENCH:$selectedChapter",
                    kind = WritingJobKind.CHAPTER_WORKBENCH,
                    bookTitle = wsName,
                    jobTitle = "第 $selectedChapter 章逐章写作",
                    enabled = true,
                    buttonLabel = "打开本章工作台",
                    preferChapter = selectedChapter,
                    buildPrompt = { chapterWriteReopenNotice() },
                    buildJob = { WritingJobSpec.ChapterWorkbench(selectedChapter) },
                    openAnnotation = openAnnotation,
                ) { view ->
                    val panel = ChapterWorkbenchPanelContent(wsId, selectedChapter, openChapter, openEditor, openAnnotation, openSettlement, chText, initialAction, planningRevision)
                    with(panel) { invoke(view) }
                }
            }
            ChapterPreferencePanel(wsId, wsName, openAnnotation, openChapter)
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}

/** 逐章写作对话框：章节号、派发本章工作台和工作台面板。 */
@Composable
fun ChapterWorkbenchDialog(
    wsId: String,
    wsName: String,
    openAnnotation: (String) -> Unit,
    openChapter: (String, String) -> Unit,
    openEditor: (String, String) -> Unit,
    openSettlement: (Int) -> Unit,
    onDismiss: () -> Unit,
    initialChapter: Int? = null,
    initialAction: String? = null,
) {
    // Keyed on wsId, so every flag and field resets when the workspace changes.
    val showPlanning = remember(wsId) { mutableStateOf(false) }
    val showBatch = remember(wsId) { mutableStateOf(false) }
    // initialChapter seeds the field only when this state is first created for a workspace; later
    // changes to the argument are ignored.
    val chText = remember(wsId) { mutableStateOf(initialChapter?.toString().orEmpty()) }
    val planningRevision = remember(wsId) { mutableIntStateOf(0) }
    // The chapter is recomputed from chText on each recomposition. "007" gives 7, while "0" or an
    // empty field gives null, which hides the dispatch panel.
    val content = ChapterWorkbenchDialogContent(
        wsName, showPlanning, initialAction, showBatch, chText, chText.value.toIntOrNull()?.takeIf { it > 0 }, wsId,
        openAnnotation, onDismiss, openChapter, openEditor, openSettlement, planningRevision,
    )
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) { content() }
    }
    // Picking an item opens the editor on its node and path, and a null pick does nothing. Each
    // planning change bumps planningRevision, which the workbench panel receives.
    if (showPlanning.value) BookPlanningReviewDialog(wsId, wsName, openAnnotation, { c -> c?.let { openEditor(it.nodeId, it.path) } },
        onChanged = { planningRevision.intValue++ }, onDismiss = { showPlanning.value = false })
    if (showBatch.value) BatchDialog(wsId, wsName, openAnnotation) { showBatch.value = false }
}

/** 按批连写：从已写的最新章之后起续写一档章数；起点、章数与拦截原因由 batchPlanOf 定（计划章数取自书档案）。 */
@Composable
private fun BatchDialog(wsId: String, wsName: String, openAnnotation: (String) -> Unit, onDismiss: () -> Unit) {
    // BATCH_DEFAULT is the starting batch size, and it is remembered per workspace like the loaded
    // book.
    val count = remember(wsId) { mutableIntStateOf(BATCH_DEFAULT) }
    val book = remember(wsId) { mutableStateOf<Result<Pair<WritingBookState, Int>>?>(null) }
    LaunchedEffect(wsId) {
        // runCatching covers both the state load and the profile lookup. A missing profile or a
        // missing targetChapters value gives a target of 0.
        book.value = runCatching { loadWritingBookState(wsId, false) to (io { bookProfilesByWorkspace() }[wsId]?.optInt("targetChapters") ?: 0) }
    }
    ChapterSectionDialog("按批连写", onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            BATCH_SIZES.forEach { n -> FilterChip(selected = count.intValue == n, onClick = { count.intValue = n }, label = { Text("$n 章") }) }
        }
        // The value is null while loading, so neither the error text nor the panel is shown until
        // the load finishes.
        val loaded = book.value
        loaded?.exceptionOrNull()?.let { Text("读取失败：${friendlyError(it)}", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
        loaded?.getOrNull()?.let { (st, target) ->
            val plan = batchPlanOf(st.currentChapter, st.currentChapter in st.settled, count.intValue, target)
            DispatchPanel(
                wsId = wsId,
                jobKey = "$wsId:BATCH",
                kind = WritingJobKind.BATCH,
                bookTitle = wsName,
                jobTitle = "第 ${plan.from}–${plan.to} 章按批连写",
                enabled = plan.error == null,
                disabledHint = plan.error,
                buttonLabel = "续写 ${plan.count} 章",
                preferChapter = st.currentChapter,
                buildPrompt = { "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后再按批连写。" },
                buildJob = { WritingJobSpec.Batch(plan.count) },
                openAnnotation = openAnnotation,
            )
        }
        TextButton(onClick = onDismiss) { Text("关闭") }
    }
}
