/*
 * Shows one workspace file either as numbered lines or, when Markdown reading is on and the file
 * ends in .md, as parsed blocks. Lines covered by annotations are tinted, and the user can pick a
 * line range and create a new annotation for it. The first effect keyed on nodeId loads the text,
 * then the annotations for this file, then the node's review settings. A second effect scrolls to
 * focusLine once lines arrive. The selection lives in selStart/selEnd (zero-based, possibly
 * reversed) plus anchor/anchorEnd, and these four are shared by the line or block items, the
 * selection bar and the bottom sheet.
 */
package com.melvania.mobile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** 阅读器：逐行（或按 Markdown 块）显示文本，批注着色，点选行范围后添加批注。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(wsId: String, nodeId: String, path: String, focusLine: Int, nav: Nav) {
    // This one scope runs the create-annotation request, the review submission and the
    // scroll-to-top button's animation.
    val scope = rememberCoroutineScope()
    // The name is the last path segment and ext is the text after its last dot, lowercased, or
    // empty when there is no dot: "notes/Draft.MD" gives name "Draft.MD" and ext "md".
    val name = path.substringAfterLast('/')
    val ext = name.substringAfterLast('.', "").lowercase()
    // State remembered with nodeId starts over when the screen is reused for another file; the
    // selection, sheet and form state below are not keyed, so they carry over.
    val lines = remember(nodeId) { mutableStateOf(listOf<LineInfo>()) }
    val revisionId = remember(nodeId) { mutableStateOf<String?>(null) }
    val anns = remember(nodeId) { mutableStateOf(listOf<AnnotationInfo>()) }
    val loading = remember(nodeId) { mutableStateOf(true) }
    val loadError = remember(nodeId) { mutableStateOf<String?>(null) }
    // Both ends are zero-based line indices, and -1 means unset; the selection bar appears only
    // when both are 0 or more.
    val selStart = remember { mutableIntStateOf(-1) }
    val selEnd = remember { mutableIntStateOf(-1) }
    val anchor = remember { mutableStateOf<Int?>(null) }
    val anchorEnd = remember { mutableIntStateOf(-1) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Starts from the size stored in Api.readerFontSizeSp, which adjustFontSize writes back on
    // each step.
    val readerFontSize = remember { mutableFloatStateOf(Api.readerFontSizeSp) }
    val reviewStatus = remember(nodeId) { mutableStateOf<String?>(null) }
    val reviewable = remember(nodeId) { mutableStateOf(true) }
    val showFontMenu = remember { mutableStateOf(false) }
    val showFontPanel = remember { mutableStateOf(false) }
    val reviewError = remember { mutableStateOf<String?>(null) }
    val showReviewDialog = remember { mutableStateOf(false) }
    val reviewBusy = remember { mutableStateOf(false) }
    val showSheet = remember { mutableStateOf(false) }
    val showRefPicker = remember { mutableStateOf(false) }
    val annBody = remember { mutableStateOf("") }
    val assignAgent = remember { mutableStateOf(true) }
    val desk = remember { mutableStateOf<DesktopAgentState?>(null) }
    val annDesktopModel = remember { mutableStateOf<String?>(null) }
    val showModelPicker = remember { mutableStateOf(false) }
    val annPriority = remember { mutableStateOf("normal") }
    val annLabels = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The Markdown layout needs both the global toggle and an md extension; proseFile is true for
    // md or txt files whatever the toggle says.
    val markdown = Api.readerMarkdown && ext == "md"
    val proseFile = ext == "md" || ext == "txt"
    val openAnnotation: (String) -> Unit = { nav.go(Screen.AnnotationDetail(it)) }

    // Fetches every annotation in the workspace and keeps only those whose fileId is this node; on
    // failure anns keeps its previous list. It runs after the first load and again after each
    // created annotation.
    suspend fun loadAnns() {
        runCatching { io { loadWorkspaceAnnotations(wsId) } }.onSuccess { arr ->
            anns.value = (0 until arr.length()).map { AnnotationInfo(arr.getJSONObject(it)) }.filter { it.fileId == nodeId }
        }
    }
    LaunchedEffect(nodeId) {
        try {
            // fetchFullText fills this holder inside io; if it stays null the text becomes empty,
            // which still splits into one empty line.
            val ft = Ref.ObjectRef<Api.FullText?>()
            io { fetchFullText(ft, nodeId) }
            val text = ft.element?.text.orEmpty()
            revisionId.value = ft.element?.revisionId
            // Line numbers are one-based: "a\nb" gives LineInfo(1,"a") and LineInfo(2,"b"), and a
            // trailing newline adds an empty last line.
            lines.value = text.split('\n').mapIndexed { i, t -> LineInfo(i + 1, t) }
            loadError.value = null
        } catch (e: Exception) {
            loadError.value = "读取失败：${friendlyError(e)}"
        }
        // The loading flag clears whether reading succeeded or failed, and before annotations are
        // fetched, so the text shows without waiting for them.
        loading.value = false
        loadAnns()
        // Failures here are ignored; reviewStatus then stays null, which keeps the review dialog
        // from opening, and reviewable stays true.
        runCatching { io { Api.nodeDetail(nodeId) } }.onSuccess {
            reviewStatus.value = it.optString("reviewStatus", "draft")
            reviewable.value = it.optBoolean("reviewable", true)
        }
    }
    // Recomputed only when the lines or the mode change; in line mode it is empty, so block
    // lookups further down matter only in Markdown mode.
    val mdBlocks = remember(lines.value, markdown) {
        if (markdown) parseMarkdownIndexed(lines.value.map { it.text }) else emptyList()
    }
    // 打开时定位到 focusLine（1 起）：逐行模式是行下标，Markdown 模式是所在块。
    LaunchedEffect(lines.value, focusLine) {
        if (focusLine > 0 && lines.value.isNotEmpty()) {
            // In Markdown mode the target is the last block starting at or before focusLine, e.g.
            // blocks starting at 1, 5, 9 with focusLine 7 give index 1, or 0 when none qualifies;
            // in line mode it is focusLine - 1.
            val target = if (markdown) mdBlocks.indexOfLast { it.startLine <= focusLine }.coerceAtLeast(0) else focusLine - 1
            // The target is clamped to the last item so a focusLine past the end lands on the
            // final row; an empty block list has lastIndex -1, which is raised to 0.
            listState.scrollToItem(target.coerceAtMost(if (markdown) mdBlocks.lastIndex.coerceAtLeast(0) else lines.value.lastIndex))
        }
    }
    // The desktop agent info is fetched only when the sheet opens and nothing is cached; a failure
    // leaves it null, so the next opening tries again.
    LaunchedEffect(showSheet.value) {
        if (showSheet.value && desk.value == null) desk.value = runCatching { parseDesktopAgent(io { fetchDesktopAgent(wsId) }) }.getOrNull()
    }

    Box(Modifier.fillMaxSize()) {
        PageScaffold(name, { nav.back() }, {
            IconButton(onClick = { showFontPanel.value = !showFontPanel.value }) { Icon(Icons.Filled.TextFields, "正文大小") }
            Box {
                IconButton(onClick = { showFontMenu.value = true }) { Icon(Icons.Filled.MoreVert, "更多") }
                DropdownMenu(expanded = showFontMenu.value, onDismissRequest = { showFontMenu.value = false }) {
                    with(DropdownMenuContent(true, true, { nav.go(Screen.Editor(wsId, nodeId, path)) }, reviewStatus,
                        showFontMenu, reviewError, showReviewDialog, readerFontSize)) { invoke() }
                }
            }
        }) {
            if (showFontPanel.value) FontSizeContent(readerFontSize)
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            loadError.value?.let { Text(it, Modifier.padding(16.dp), color = MelvaNiaTheme.rose, fontSize = 13.sp) }
            // A weight of 1 gives the list the leftover height, so the toast and selection bar
            // under it stay on screen.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                if (markdown) {
                    // The item renderer is rebuilt each composition with a fresh block-to-cards
                    // map, so newly loaded annotations get cards.
                    val blockItem = ReaderScreenBlockItem(mdBlocks, anns, selStart, selEnd, openAnnotation,
                        cardsByBlock(mdBlocks, anns.value), toast, anchor, anchorEnd, readerFontSize)
                    items(mdBlocks.size) { bi -> blockItem(this, bi) }
                } else {
                    // Cards are keyed by the zero-based index of each annotation's last line,
                    // matching idx in the items call.
                    val lineItem = ReaderLineItem(annCardsAtLine(anns.value), lines, anns, selStart, selEnd,
                        openAnnotation, toast, anchor, anchorEnd, proseFile, readerFontSize)
                    items(lines.value.size) { idx -> with(lineItem) { invoke(idx) } }
                }
            }
            toast.value?.let {
                Text(it, Modifier.fillMaxWidth().background(MelvaNiaTheme.surfaceCard).clickable { toast.value = null }
                    .padding(horizontal = 14.dp, vertical = 8.dp), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }
            if (selStart.intValue >= 0 && selEnd.intValue >= 0) {
                val a = minOf(selStart.intValue, selEnd.intValue) + 1
                val b = maxOf(selStart.intValue, selEnd.intValue) + 1
                Surface(color = MelvaNiaTheme.surfaceDark) {
                    ReaderSelectionBar(anns.value.filter { it.anchorStatus != "orphaned" && it.startLine <= b && it.endLine >= a },
                        { openAnnotation(this) }, selStart, selEnd, reviewable, toast, showSheet, anchor, anchorEnd)
                }
            }
        }
        // derivedStateOf recomposes only when the threshold of 8 items is crossed, not on every
        // scroll offset change.
        val showTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 8 } }
        AnimatedVisibility(showTop, Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            with(ScrollToTopButton(scope, listState)) { invoke() }
        }
    }

    if (showSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { if (!busy.value) showSheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MelvaNiaTheme.surfaceDark,
        ) {
            ReaderBottomSheetContent(wsId, selStart, selEnd, lines, showRefPicker, annBody, assignAgent, desk, annDesktopModel,
                showModelPicker, annPriority, annLabels, busy) {
                // The range is read when the user submits, converting the zero-based, possibly
                // reversed indices to one-based start and end lines.
                val s = minOf(selStart.intValue, selEnd.intValue) + 1
                val e = maxOf(selStart.intValue, selEnd.intValue) + 1
                busy.value = true
                scope.launch {
                    try {
                        val created = io {
                            // Labels are split on commas, trimmed, and empties are dropped, so "
                            // a, ,b" becomes ["a","b"]. The model is the picked one, else the
                            // desktop default key. The snippet is built from all current line
                            // texts and the loaded revision.
                            Api.createAnnotation(
                                nodeId, s, e, annBody.value.trim(), assignAgent.value, annPriority.value,
                                annLabels.value.split(',').map(String::trim).filter(String::isNotEmpty), "desktop",
                                annDesktopModel.value ?: desk.value?.defaultKey,
                                Api.anchorSnippet(lines.value.map { it.text }, 1, s, e, revisionId.value),
                            )
                        }
                        // A skip reason is passed on only when the returned annotation has a
                        // non-empty agentSkippedReason.
                        val skip = agentSkipLabel(created.optJSONObject("annotation")?.optString("agentSkippedReason")?.takeIf { it.isNotEmpty() })
                        // There are three messages: agent not requested, an agentTask returned, or
                        // requested but not handed over, with the skip label appended when there
                        // is one.
                        Snack.show(when {
                            !assignAgent.value -> "批注已创建"
                            created.optJSONObject("agentTask") != null -> "批注已创建，已交给云端助手"
                            else -> "批注已创建，但未交给云端助手" + (skip?.let { "：$it" } ?: "")
                        })
                        // Only body and labels are reset; priority, agent assignment and model
                        // choice persist for the next annotation.
                        annBody.value = ""; annLabels.value = ""
                        showSheet.value = false
                        clearSelection(anchor, anchorEnd, selStart, selEnd)
                        loadAnns()
                    } catch (ex: Exception) {
                        Snack.show("创建批注失败：${friendlyError(ex)}", true)
                    }
                    // This runs after success or failure, so the sheet can be dismissed again
                    // either way.
                    busy.value = false
                }
            }
        }
    }
    // The dialog needs a loaded reviewStatus; when the node detail request failed it never opens.
    if (showReviewDialog.value && reviewStatus.value != null) ReviewSettingsDialog(
        reviewStatus.value!!, reviewable.value, reviewBusy.value, reviewError.value,
        { showReviewDialog.value = false },
        { newStatus, newReviewable ->
            reviewBusy.value = true
            scope.launch {
                // Whatever submitReview returns becomes the new busy flag; the lambdas let it
                // update status, reviewable, dialog visibility and error.
                reviewBusy.value = submitReview(newReviewable, nodeId, newStatus, { reviewStatus.value = it },
                    { reviewable.value = it }, { showReviewDialog.value = false }, { reviewError.value = it })
            }
        },
    )
}

/** 取消选区。 */
internal fun clearSelection(anchor: MutableState<Int?>, anchorEnd: MutableIntState, selStart: MutableIntState, selEnd: MutableIntState) {
    // Clearing both anchor fields along with the range leaves no half-finished selection for the
    // next tap to extend.
    anchor.value = null
    anchorEnd.intValue = -1
    selStart.intValue = -1
    selEnd.intValue = -1
}

/** 「批注」：关闭了新增批注的文件只提示；否则把选区理成从上到下再打开批注面板。 */
internal fun readerScreenOpenSheet(
    reviewable: MutableState<Boolean>, toast: MutableState<String?>, selStart: MutableIntState, selEnd: MutableIntState,
    showSheet: MutableState<Boolean>, first: Int, last: Int,
) {
    // When new annotations are closed, only the notice is shown; the selection is left as it was.
    if (!reviewable.value) {
        toast.value = "该文件已关闭新增批注，可在评审设置中开启"
        return
    }
    // The range is stored top-to-bottom, e.g. first 7 and last 3 become selStart 3 and selEnd 7.
    selStart.intValue = minOf(first, last)
    selEnd.intValue = maxOf(first, last)
    showSheet.value = true
}

/** 覆盖第 idx 行（0 起）的第一条未失锚批注。 */
internal fun annotationAt(anns: MutableState<List<AnnotationInfo>>, idx: Int): AnnotationInfo? =
    anns.value.firstOrNull { it.anchorStatus != "orphaned" && idx + 1 in it.startLine..it.endLine }

/** 行内批注卡片跟在批注的末行下：末行下标（0 起）→ 批注。 */
internal fun annCardsAtLine(anns: List<AnnotationInfo>): Map<Int, List<AnnotationInfo>> =
    anns.filter { it.anchorStatus != "orphaned" && it.endLine > 0 }.groupBy { it.endLine - 1 }

/** Markdown 模式下卡片跟在批注末行所在的块下：块下标 → 批注。 */
internal fun cardsByBlock(blocks: List<IndexedMdBlock>, anns: List<AnnotationInfo>): Map<Int, List<AnnotationInfo>> =
    anns.filter { it.anchorStatus != "orphaned" && it.endLine > 0 }
        .mapNotNull { a -> blocks.indexOfLast { it.startLine <= a.endLine }.takeIf { it >= 0 }?.let { it to a } }
        .groupBy({ it.first }, { it.second })

/** 已批注行的底色：按批注状态。 */
internal fun annLineBg(status: String): Color = annLineBar(status).copy(alpha = 0.14f)

/** 已批注行左缘标线的颜色。 */
internal fun annLineBar(status: String): Color = when (status) {
    "resolved" -> MelvaNiaTheme.emerald
    "processing" -> MelvaNiaTheme.violet
    "waiting_user" -> MelvaNiaTheme.cyan
    else -> MelvaNiaTheme.amber
}

/** 字号步进，限定在 11–20sp，并记住。 */
internal fun adjustFontSize(fontSize: MutableFloatState, delta: Float) {
    // Each step is clamped to 11–20sp: 19.5 + 1 gives 20, and 11 - 1 stays 11.
    fontSize.floatValue = (fontSize.floatValue + delta).coerceIn(11f, 20f)
    // Stored globally so the next ReaderScreen starts at this size.
    Api.readerFontSizeSp = fontSize.floatValue
}

/** 行内批注卡片：正文摘要与状态，点开讨论。 */
@Composable
internal fun InlineAnnotationCard(ann: AnnotationInfo, onClick: () -> Unit) {
    // The 50dp start padding indents the card under the line text, and the background is the
    // status colour at 14% alpha.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(start = 50.dp, end = 12.dp, top = 2.dp, bottom = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = annLineBg(ann.status),
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            // The header reads like "第 3–5 行 · 处理中 · 2 条回复"; the reply part is added only when
            // replyCount is above zero.
            Text("第 ${ann.startLine}–${ann.endLine} 行 · ${annotationStatusLabel(ann.status)}" +
                if (ann.replyCount > 0) " · ${ann.replyCount} 条回复" else "",
                color = annLineBar(ann.status), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The body is cut to three lines; the full text is on the detail screen opened by
            // onClick.
            Text(ann.body, color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, maxLines = 3)
        }
    }
}

/**
 * Unrecognised statuses fall through and are shown as the raw status string.
 */
internal fun annotationStatusLabel(status: String): String = when (status) {
    "pending" -> "待处理"
    "waiting_user" -> "等我确认"
    "processing" -> "处理中"
    "resolved" -> "已解决"
    else -> status
}
