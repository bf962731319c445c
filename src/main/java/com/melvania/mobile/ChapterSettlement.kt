package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private suspend fun loadChapterSettlement(
    wsId: String,
    force: Boolean,
    loadingInfo: MutableState<Boolean>,
    infoError: MutableState<String?>,
    chapters: MutableState<Map<Int, String>>,
    settled: MutableState<Map<Int, String>>,
    hooks: MutableState<List<StoryHookInfo>>,
    currentChapter: MutableIntState,
    selectedChapter: MutableIntState,
    readResult: MutableState<ParsedSettlement?>,
    readResultBad: MutableState<String?>
) {
    loadingInfo.value = true; infoError.value = null
    try {
        val st = loadWritingBookState(wsId, force)
        chapters.value = st.chapters; settled.value = st.settled; hooks.value = st.hooks; currentChapter.intValue = st.currentChapter
        // Keep the user's selection unless it no longer names a loaded chapter or a reload was
        // forced. Then pick the first unsettled chapter, else the current one, and clear the stale
        // read result.
        if (!chapters.value.containsKey(selectedChapter.intValue) || force) {
            selectedChapter.intValue = st.unsettled.firstOrNull() ?: st.currentChapter
            readResult.value = null; readResultBad.value = null
        }
    } catch (e: Exception) {
        // On failure, reset to empty state so no earlier data shows beside the error.
        chapters.value = emptyMap(); settled.value = emptyMap(); hooks.value = emptyList(); currentChapter.intValue = 0; selectedChapter.intValue = 0
        readResult.value = null; readResultBad.value = null
        infoError.value = friendlyError(e)
    } finally { loadingInfo.value = false }
}

private class ChapterSettlementTopBar(
    private val onBack: () -> Unit,
    private val reload: (Boolean) -> Unit,
    private val wsName: String
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // statusBarsPadding keeps the bar's contents below the system status bar when drawn edge
        // to edge.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { backIcon() }
            // Weight 1 gives the title column whatever width the two icon buttons leave.
            Column(Modifier.weight(1f)) {
                Text("章节结算", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // One ellipsized line keeps a long name from growing the bar's height.
                Text("《$wsName》", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The reload button always passes true.
            IconButton(onClick = { reload(true) }) { reloadIcon() }
        }
    }
}

private class ChapterTabLabel(
    private val done: Boolean,
    private val ch: Int,
    private val on: Boolean
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // A selected tab shows white text even when done. Otherwise done chapters get emerald ink,
        // and the check prefix appears whenever done.
        Text((if (done) "✓ " else "") + "第 $ch 章", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (on) Color.White else if (done) MelvaNiaTheme.emeraldInk else MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

private class ChapterSelectAndReset(
    private val ch: Int,
    private val selectedChapter: MutableIntState,
    private val readResult: MutableState<ParsedSettlement?>,
    private val readResultBad: MutableState<String?>
) : () -> Unit {
    /**
     * Clears the previous chapter's result and error so they never show under the newly selected
     * chapter.
     */
    override operator fun invoke() {
        selectedChapter.intValue = ch; readResult.value = null; readResultBad.value = null
    }
}

@Composable
private fun SettlementContent(settlement: ParsedSettlement, selectedChapter: MutableIntState) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, null, tint = MelvaNiaTheme.emerald, modifier = Modifier.size(18.dp))
            // The chapter stated in the file takes precedence over the selected one.
            Text("第 ${settlement.chapter ?: selectedChapter.intValue} 章结算结果", color = MelvaNiaTheme.emerald, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
        // Warns only when the file names a chapter that differs from the selection; a null chapter
        // never warns, because the header falls back to the selection.
        if (settlement.chapter != null && settlement.chapter != selectedChapter.intValue) {
            Spacer(Modifier.height(6.dp))
            Text("⚠ 文件里标的是第 ${settlement.chapter} 章，和你选的第 ${selectedChapter.intValue} 章不一致，写回前请确认", color = Color(0xFFB45309), fontSize = 12.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(8.dp))
        // A blank or whitespace-only summary shows a placeholder.
        Text("剧情摘要：" + settlement.summary.ifBlank { "（云端助手没有给摘要）" }, color = MelvaNiaTheme.textPrimary, fontSize = 12.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(8.dp))
        Text("+${settlement.newHooks.size} 条新伏笔候选 · ${settlement.upsertCount} 处伏笔变动 · ${settlement.mentionCount} 处提及 · ${settlement.canonCount} 条设定变更 · ${settlement.thrills.size} 个爽点", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        // Only the first five hooks get rows, while the count line shows the full total: seven
        // hooks read "+7" above five rows.
        settlement.newHooks.take(5).forEach { Spacer(Modifier.height(3.dp)); Text("新伏笔 · $it", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Any level other than 3 or 2, including 0 or out-of-range values, gets the smallest
        // label. Thrills, unlike hooks, are not capped.
        settlement.thrills.forEach { Spacer(Modifier.height(3.dp)); Text("爽点 · ${it.kind}·${when(it.level){3->"大"; 2->"中"; else->"小"}} ${it.note}", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        Spacer(Modifier.height(10.dp))
        Text("检查结果后，可以在下方逐条勾选，交由托管电脑按桌面端规则写回。", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
    }
}

/** 章节结算页：选一章，在手机上逐项确认结算（SETTLE_REVIEW），写回后重新读取。 */
@Composable
fun ChapterSettlementScreen(wsId: String, wsName: String, chapter: Int?, nav: Nav) {
    val loadingInfo = remember(wsId) { mutableStateOf(false) }
    val infoError = remember(wsId) { mutableStateOf<String?>(null) }
    val chapters = remember(wsId) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val settled = remember(wsId) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val hooks = remember(wsId) { mutableStateOf<List<StoryHookInfo>>(emptyList()) }
    val currentChapter = remember(wsId) { mutableIntStateOf(0) }
    val selectedChapter = remember(wsId) { mutableIntStateOf(chapter ?: 0) }
    val readResult = remember(wsId) { mutableStateOf<ParsedSettlement?>(null) }
    val readResultBad = remember(wsId) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val reload: (Boolean) -> Unit = { force ->
        scope.launch {
            loadChapterSettlement(wsId, force, loadingInfo, infoError, chapters, settled, hooks, currentChapter,
                selectedChapter, readResult, readResultBad)
        }
    }
    LaunchedEffect(wsId) { reload(false) }
    // A settled chapter shows its settlement record once the list has loaded.
    LaunchedEffect(selectedChapter.intValue, loadingInfo.value) {
        val path = settled.value[selectedChapter.intValue]?.takeIf { !loadingInfo.value } ?: return@LaunchedEffect
        try {
            val md = readWorkspaceText(wsId, path)
            if (md == null) readResultBad.value = "没有读到结算记录 $path"
            else readResult.value = parseSettlement(md, readWorkspaceText(wsId, path.replace("-摘要.md", "-结算.json")))
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { readResultBad.value = "结算记录读取失败：${friendlyError(e)}" }
    }
    Column(Modifier.fillMaxSize().background(MelvaNiaTheme.canvasBackground)) {
        ChapterSettlementTopBar(nav::back, reload, wsName)()
        if (loadingInfo.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = MelvaNiaTheme.primary)
        infoError.value?.let { Text("读取失败：$it", color = MelvaNiaTheme.rose, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            chapters.value.keys.sorted().forEach { ch ->
                val on = ch == selectedChapter.intValue
                Surface(Modifier.clickable(onClick = ChapterSelectAndReset(ch, selectedChapter, readResult, readResultBad)),
                    shape = RoundedCornerShape(50), color = if (on) MelvaNiaTheme.primary else MelvaNiaTheme.surfaceDark) {
                    ChapterTabLabel(ch in settled.value, ch, on)()
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            readResult.value?.let { SettlementContent(it, selectedChapter) }
            readResultBad.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            if (selectedChapter.intValue > 0) {
                SettlementReviewPanel(wsId, wsName, selectedChapter.intValue, { nav.go(Screen.AnnotationDetail(it)) }) { reload(true) }
            }
        }
    }
}

@Composable
private fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MelvaNiaTheme.textPrimary)

@Composable
private fun reloadIcon() = Icon(Icons.Filled.Refresh, "刷新", tint = MelvaNiaTheme.textSecondary)
