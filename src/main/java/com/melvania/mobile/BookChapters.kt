/*
 * Shows one book workspace's chapters as a filterable list under a summary card, and adds three
 * side flows: exporting the whole book to one file, dispatching an audit job, and listing audit
 * reports. reload fills bookState from loadWritingBookState, and the list rows, the stats card and
 * the export dialog all read that one snapshot. The audit dialog turns its two range fields into
 * arguments for spawnAuditChapter. The report dialog reads entries from the "AI味检测" folder and
 * hands a chosen name to openReport. The Nav overload at the end maps each callback to a screen.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All screen state is remembered here. The entries keyed on wsId reset when the workspace changes.
 * The filter and export options are not keyed, so they keep their values across a wsId change
 * within the same composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookChaptersScreen(
    wsId: String, wsName: String,
    onBack: () -> Unit,
    openChapter: (ChapterFile) -> Unit,
    openSettlement: () -> Unit,
    openAnnotation: (String) -> Unit,
    openReport: (String, String) -> Unit = { _, _ -> },
) {
    // loading starts as true, so the progress bar shows on the first frame, before the
    // LaunchedEffect has started a load.
    var bookState by remember(wsId) { mutableStateOf<WritingBookState?>(null) }
    var loading by remember(wsId) { mutableStateOf(true) }
    var loadError by remember(wsId) { mutableStateOf<String?>(null) }
    // 整书导出到「完稿」文件夹。
    var showExport by remember { mutableStateOf(false) }
    // false writes Markdown (.md) with heading marks kept and a book-title heading added; true
    // strips leading heading marks and writes .txt.
    var exportTxt by remember { mutableStateOf(false) }
    var exportSettledOnly by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    val exportScope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    // The values must match the keys used in the filter row and in the when that builds rows; any
    // other value falls through to the full list.
    var filter by remember { mutableStateOf("all") } // all | ann | done | todo
    val scope = rememberCoroutineScope()

    // 审核报告：列出并打开审核正文。
    var showReports by remember { mutableStateOf(false) }
    // 审核范围（起止章号），留空=全书。
    var showAudit by remember { mutableStateOf(false) }
    // These hold raw field text, limited to at most 5 digits, so a non-blank value always parses
    // to an Int from 0 to 99999.
    var auditFrom by remember(wsId) { mutableStateOf("") }
    var auditTo by remember(wsId) { mutableStateOf("") }
    var reportNodes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var reportsLoading by remember { mutableStateOf(false) }
    var reportsError by remember { mutableStateOf<String?>(null) }
    // Read on every recomposition and used as a LaunchedEffect key, so a new value re-runs the
    // load; a positive value makes that load forced.
    val lastChapterChange = WritingChanges.time(wsId)

    // 加载章节清单与结算状态；force 时走下拉刷新指示。
    fun reload(force: Boolean) {
        scope.launch {
            if (force) refreshing = true else loading = true
            loadError = null
            try {
                bookState = loadWritingBookState(wsId, force)
            } catch (e: Exception) {
                // 加载失败：清空清单并显示错误。
                bookState = null
                loadError = friendlyError(e)
            } finally {
                loading = false
                refreshing = false
            }
        }
    }

    // 读取审核报告列表，只保留有名字的条目。
    fun loadReports() {
        reportsLoading = true
        reportsError = null
        scope.launch {
            try {
                var arr: JSONArray? = null
                // The fetch writes into a Ref holder on the IO dispatcher, and its element is read
                // back afterwards; an exception from the fetch lands in the catch below.
                withContext(Dispatchers.IO) { arr = Ref.ObjectRef<JSONArray>().also { loadAiReports(it, wsId) }.element }
                // Entries with a blank or missing name are dropped, and the rest are sorted by
                // name, descending as plain strings, so "b.md" comes before "a.md".
                reportNodes = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                    arr!!.optJSONObject(i)?.takeIf { it.optString("name").isNotBlank() }
                }.sortedByDescending { it.optString("name") }
            } catch (e: Exception) {
                reportsError = friendlyError(e)
            }
            reportsLoading = false
        }
    }
    // Re-runs whenever the workspace or its change time changes; the initial load for a new wsId
    // is forced only if that time is already positive.
    LaunchedEffect(wsId, lastChapterChange) { reload(lastChapterChange > 0L) }

    val st = bookState
    // Newest chapter first. While no state is loaded this is empty, so every derived count below
    // is 0.
    val all = st?.chapterFiles?.values?.sortedByDescending { it.ch } ?: emptyList()
    val rows = when (filter) {
        "ann" -> all.filter { it.openAnnotations > 0 }
        "done" -> all.filter { st?.settled?.containsKey(it.ch) == true }
        "todo" -> all.filter { st?.settled?.containsKey(it.ch) != true }
        else -> all
    }

    PageScaffold("全部章节", onBack = onBack,
        actions = {
            // 审核报告入口。
            IconButton(onClick = {
                showReports = true
                loadReports()
            }, enabled = bookState != null) { Text("📄", fontSize = 16.sp) }
            // 整书导出到「完稿」文件夹（可选 .txt + 只含已结算）。
            IconButton(onClick = { showExport = true },
                enabled = (bookState?.chapterFiles?.size ?: 0) > 0) {
                Text("📚", fontSize = 16.sp)
            }
            IconButton(onClick = { reload(true) }) {
                Icon(MIcons.Refresh, "刷新", tint = MelvaNiaTheme.textSecondary)
            }
        }) {
        if (showAudit) {
            val rangeFromUi = auditFrom.toIntOrNull()
            val rangeToUi = auditTo.toIntOrNull()
            // Counts only text chapters inside an inclusive, valid range; it is 0 when a bound is
            // missing or inverted. Example: bounds 3 and 5 over text chapters 1–10 give 3.
            val rangeCountUi = if (rangeFromUi == null || rangeToUi == null || rangeFromUi > rangeToUi) 0
                else all.count { it.isText && it.ch in rangeFromUi..rangeToUi }
            Dialog(onDismissRequest = { showAudit = false }) {
                GlassCard(pad = 16) {
                    Text("启动审核", color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // The range wording appears only when rangeCountUi is positive; otherwise the
                    // whole-book wording is shown.
                    Text(if (rangeCountUi > 0) "将派发后台子会话审核「第 " + rangeFromUi + "–" + rangeToUi + " 章 · " + rangeCountUi + " 章」，结果写入审核报告。"
                        else "将派发后台子会话做一次全文审核，结果写入审核报告。不会打断其它创作会话。", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) {
                        // Non-digit characters are removed as the user types, and the input is cut
                        // to 5 characters.
                        OutlinedTextField(auditFrom, { v -> auditFrom = v.filter(Char::isDigit).take(5) }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), label = { Text("起始章") }, supportingText = { if (auditFrom.isNotBlank()) Text("不填=最老") })
                        Spacer(Modifier.width(10.dp)); OutlinedTextField(auditTo, { v -> auditTo = v.filter(Char::isDigit).take(5) }, modifier = Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), label = { Text("结束章") }, supportingText = { if (auditTo.isNotBlank()) Text("不填=最新") })
                    }
                    if (rangeFromUi != null && rangeToUi != null && rangeFromUi > rangeToUi) { Spacer(Modifier.height(6.dp)); Text("起始章不能大于结束章", color = MelvaNiaTheme.rose, fontSize = 11.5.sp) }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Button(onClick = { showAudit = false }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = MelvaNiaTheme.textPrimary), border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) { Text("取消") }
                        // Enabled only when both fields are blank or both are filled, and the
                        // start is not greater than the end. Example: start "3" with end ""
                        // disables it; "3" and "5" enables it.
                        Button(enabled = auditFrom.isBlank() == auditTo.isBlank() && (rangeFromUi == null || rangeToUi == null || rangeFromUi <= rangeToUi), onClick = {
                            val desc = if (rangeCountUi > 0) "第 " + rangeFromUi + "–" + rangeToUi + " 章 · " + rangeCountUi + " 章" else "全书"
                            showAudit = false
                            scope.launch {
                                // The dialog closes before the launch, so the outcome is reported
                                // only through the snackbar.
                                runCatching { spawnAuditChapter(wsId, wsName, desc, rangeFromUi, rangeToUi) }
                                    .onSuccess { Snack.show("审核已派发——几分钟后「启动审核」里会出现「$desc」子会话") }
                                    .onFailure { Snack.show("启动审核失败：${friendlyError(it)}", true) }
                            }
                        }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.violet, contentColor = Color.Black)) {
                            Text("确认启动", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        if (showReports) {
            // Outside taps cannot close the dialog while reports are loading, but the Close button
            // always can.
            AlertDialog(
                onDismissRequest = { if (!reportsLoading) showReports = false },
                confirmButton = { TextButton(onClick = { showReports = false }) { Text("关闭") } },
                title = { Text("审核报告", fontSize = 14.5.sp, fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Clears any earlier range, so the audit dialog opens in whole-book
                            // mode.
                            TextButton(onClick = {
                                // 从报告窗直接发起审核，范围留空=全书。
                                showReports = false; auditFrom = ""; auditTo = ""; showAudit = true
                            }, enabled = all.isNotEmpty()) { Text("审核整书") }
                            TextButton(onClick = { loadReports() }, enabled = !reportsLoading) { Text("刷新") }
                        }
                        if (reportsLoading) Text("正在读取审核报告…", color = MelvaNiaTheme.textMuted, fontSize = 12.5.sp)
                        else if (reportsError != null) Text("读取失败：${reportsError!!}", color = MelvaNiaTheme.rose, fontSize = 12.5.sp, lineHeight = 18.sp)
                        else if (reportNodes.isEmpty()) Text("这本书还没有审核报告。", color = MelvaNiaTheme.textMuted, fontSize = 12.5.sp, lineHeight = 18.sp)
                        else LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.heightIn(max = 380.dp)) {
                            items(reportNodes) { node ->
                            val label = "${node.optString("name").removeSuffix(".md")}（${fmtKb(node.optLong("size"))}）"
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MelvaNiaTheme.surfaceDark).clickable {
                                    openReport(wsId, node.optString("name"))
                                }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(label, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                                Text("›", color = MelvaNiaTheme.textMuted)
                            } } }
                    }
                },
            )
        }

        // Shown only while nothing has loaded yet. A refresh over existing data keeps the old list
        // and uses the pull spinner.
        if (loading && st == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = MelvaNiaTheme.primary,
                trackColor = MelvaNiaTheme.surfaceCard)
        }
        if (showExport) {
            // Confirm picks only text chapters, optionally limited to settled ones, and orders
            // them by ascending chapter number. With an empty pick, a snackbar appears and the
            // dialog stays open; otherwise exporting locks both buttons until the save ends.
            AlertDialog(
                onDismissRequest = { if (!exporting) showExport = false },
                confirmButton = {
                    TextButton(onClick = {
                        val s = bookState ?: return@TextButton
                        var chs = s.chapterFiles.values.filter { it.isText }
                            .let { if (exportSettledOnly) it.filter { c -> s.settled.containsKey(c.ch) } else it }
                            .sortedBy { it.ch }
                        if (chs.isEmpty()) { Snack.show("没有可导出的章节", true); return@TextButton }
                        exporting = true
                        exportScope.launch {
                            // Chapters are fetched one after another on IO. One failed fetch
                            // aborts the whole export, and nothing is saved.
                            try {
                                // 逐章读取 lines[] 拼成正文，各章之间以分隔线串成全文。
                                val parts = chs.map { cf ->
                                    val j = withContext(Dispatchers.IO) { chapterNodeText(cf) }
                                    // Each chapter's text is its "lines" entries joined by
                                    // newlines; a node without a lines array contributes an empty
                                    // string.
                                    val lines = j.optJSONArray("lines")
                                    val txt = if (lines != null)
                                        (0 until lines.length()).joinToString("\n") { lines.getJSONObject(it).optString("text") }
                                    else ""
                                    cf to txt
                                }
                                // Chapters are joined with a "---" separator line. In .txt mode,
                                // one to six leading # marks plus spaces or tabs are removed from
                                // each line: "## 第一章" becomes "第一章", while "#标题" (no space) and
                                // "####### x" (seven marks) stay unchanged.
                                val body = parts.joinToString("\n\n---\n\n") { (_, t) ->
                                    if (exportTxt) t.lines().joinToString("\n") { ln ->
                                        ln.replaceFirst(Regex("^#{1,6}[ \\t]+"), "")
                                    } else t
                                }
                                // The name has minute resolution, so two exports in the same
                                // minute with the same format target the same path.
                                val ts = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                                val ext = if (exportTxt) "txt" else "md"
                                val path = "完稿/成稿-$ts.$ext"
                                // The .md variant also gets a "# wsName" title line in front; see
                                // saveExportText.
                                withContext(Dispatchers.IO) { saveExportText(wsId, path, body, wsName, exportTxt) }
                                // Counts every non-whitespace character, including the separators
                                // and any kept # marks, so the figure is approximate.
                                val words = body.count { !it.isWhitespace() }
                                Snack.show("已导出 ${parts.size} 章 · 约 $words 字 → $path（在电脑端也看得到）")
                                // The dialog closes only after a successful save; exporting is
                                // cleared on failure too, so the user can retry.
                                showExport = false
                            } catch (e: Exception) { Snack.show("导出失败：${friendlyError(e)}", true) }
                            exporting = false
                        }
                    }, enabled = !exporting) { Text(if (exporting) "导出中…" else "导出") }
                },
                dismissButton = { TextButton(onClick = { showExport = false }, enabled = !exporting) { Text("取消") } },
                title = { Text("整书导出到 完稿", fontSize = 14.5.sp, fontWeight = FontWeight.Bold) },
                text = {
                    val n = bookState?.chapterFiles?.size ?: 0
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // n is the total chapter count, taken before the text and settled filters,
                        // so it can exceed what is actually exported.
                        Text("把全部 $n 章正文按章号串成一个文件，写进书项目的「完稿」文件夹（电脑端可见）。",
                            color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp, lineHeight = 18.sp)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox is the inverse of exportTxt: checked means Markdown
                            // with # kept.
                            Checkbox(checked = !exportTxt, onCheckedChange = { exportTxt = !it })
                            Text("保留 # 标记（有声书/排版）", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = exportSettledOnly, onCheckedChange = { exportSettledOnly = it })
                            Text("只含已结算章节", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                        }
                        Text("完稿异常才用纯文本；有声书/排版关掉「保留 #」。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    }
                },
            )
        }

        // A pull always runs a forced reload, the same as the toolbar refresh icon.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = { reload(true) },
            modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {

                // 头部书卡
                item {
                    GlassCard(pad = 0) {
                        Column {
                            // The tinted title area opens the settlement screen; the stats row
                            // below it is not clickable.
                            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                                .background(Brush.horizontalGradient(listOf(
                                    MelvaNiaTheme.primary.copy(alpha = 0.22f), MelvaNiaTheme.violet.copy(alpha = 0.18f))))
                                .clickable { openSettlement() }
                                .padding(horizontal = 16.dp, vertical = 14.dp)) {
                                Text("📖 $wsName", color = MelvaNiaTheme.textPrimary, fontSize = 15.5.sp,
                                    fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                Spacer(Modifier.height(2.dp))
                                Text("${st?.chapterFiles?.size ?: 0} 章 · 完稿进度（点此看表单页）",
                                    color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                            }
                            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly) {
                                ChapterStat("${st?.stats?.total ?: 0}", "总章数", MelvaNiaTheme.primary)
                                // Integer division by 1000: 12,345 characters shows "12k", and
                                // anything under 1000 shows "0k".
                                ChapterStat("${(st?.stats?.approxChars ?: 0) / 1000}k", "约字数", MelvaNiaTheme.textPrimary)
                                ChapterStat("${st?.stats?.settled ?: 0}", "已结算", MelvaNiaTheme.emeraldInk)
                                ChapterStat("${st?.stats?.openAnnotations ?: 0}", "批注", MelvaNiaTheme.violet)
                            }
                        }
                    }
                }

                // Shown together with the header card. After a failed load the header shows zeros,
                // because bookState was reset to null.
                if (loadError != null) {
                    item {
                        Text("章节清单加载失败：${loadError!!}", color = MelvaNiaTheme.rose,
                            fontSize = 12.sp, modifier = Modifier.padding(6.dp))
                    }
                }

                // 筛选列
                item {
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(MelvaNiaTheme.surfaceCard)
                        .padding(3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each pair is filter key to tab label; tapping a tab only changes filter,
                        // and rows is rebuilt on the next recomposition.
                        listOf("all" to "全部", "ann" to "有批注", "done" to "已结算", "todo" to "未结算").forEach { (v, t) ->
                            val sel = filter == v
                            Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(9.dp))
                                .background(if (sel) MelvaNiaTheme.primary.copy(alpha = 0.14f) else Color.Transparent)
                                .border(1.dp,
                                    if (sel) MelvaNiaTheme.primary.copy(alpha = 0.5f) else Color.Transparent,
                                    RoundedCornerShape(9.dp))
                                .clickable { filter = v }
                                .padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                                Text(t, color = if (sel) MelvaNiaTheme.primary else MelvaNiaTheme.textSecondary,
                                    fontSize = 12.5.sp, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                    maxLines = 1)
                            }
                        }
                    }
                }

                // 表头
                item {
                    Text("章节（${rows.size}）", color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 4.dp))
                }
                // Appears only after a snapshot has loaded. It says the book has no chapters when
                // all is empty, and otherwise that the current filter matched nothing.
                if (rows.isEmpty() && st != null) {
                    item {
                        Text(if (all.isEmpty()) "暂无章节" else "这个筛选下暂无章节",
                            color = MelvaNiaTheme.textMuted, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
                items(rows) { c ->
                    ChapterRow(c, settled = st?.settled?.containsKey(c.ch) == true,
                        onClick = { openChapter(c) })
                }
            }
        }
    }
}

/**
 * Stacks a large colored value over a small muted label, as one cell of the stats row.
 */
@Composable
private fun ChapterStat(value: String, label: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
    }
}


/**
 * Returns its result by writing it into the holder's element, not as a return value.
 */
private suspend fun loadAiReports(arr: Ref.ObjectRef<JSONArray>, wsId: String) {
    arr.element = Api.children(wsId, "AI味检测")
}


/**
 * .txt output is the merged text plus a trailing newline. .md output first adds a "# wsName"
 * heading and a blank line. The saveText result is returned, and the export caller ignores it.
 */
private suspend fun saveExportText(
    wsId: String,
    path: String,
    merged: String,
    wsName: String,
    exportTxt: Boolean,
): JSONObject {
    val text =
        if (exportTxt) merged + "\n"
        else "# $wsName\n\n" + merged + "\n"
    return Api.saveText(wsId, path, text, null)
}


/**
 * Fetches the chapter node's full JSON, whose "lines" array the export reads.
 */
private suspend fun chapterNodeText(cf: ChapterFile): JSONObject =
    Api.nodeTextAll(cf.nodeId)

/**
 * 派发 AI 味检测（AI_AUDIT）：起止章为空时检测全书已有的章节。旧版电脑端只回复更新提示。
 */
private suspend fun spawnAuditChapter(wsId: String, wsName: String, desc: String, from: Int?, to: Int?) {
    // Missing bounds fall back to the lowest and highest scanned chapter numbers, or 1 when the
    // scan is empty. Example: keys {2, 5, 9} with both bounds null give the range 2–9.
    val chapters = ChapterInference.scanFiles(wsId).keys
    val spec = WritingJobSpec.AiAudit(from ?: chapters.minOrNull() ?: 1, to ?: chapters.maxOrNull() ?: 1)
    // The carrier is chosen from the raw end bound, which is null for a whole-book audit, not from
    // the filled-in range; without one, the call throws and the caller's failure snackbar shows.
    val carrier = WritingDispatch.pickCarrier(wsId, to)
        ?: throw ApiException("NO_CARRIER", "没有可以挂任务的正文")
    WritingDispatch.dispatch(wsId, WritingJobKind.AI_AUDIT, wsName, desc, updateComputerMessage(), carrier, null, spec)
}

/** 路由用的章节清单：接上导航；审核报告按名字在「AI味检测」里找到文件再打开。 */
@Composable
fun BookChaptersScreen(wsId: String, wsName: String, nav: Nav) {
    // This scope outlives a single click and is used only for report lookups.
    val scope = rememberCoroutineScope()
    BookChaptersScreen(wsId, wsName, onBack = nav::back,
        openChapter = { nav.go(Screen.Reader(wsId, it.nodeId, it.path)) },
        openSettlement = { nav.go(Screen.ChapterSettlement(wsId, wsName)) },
        openAnnotation = { nav.go(Screen.AnnotationDetail(it)) },
        openReport = { w, name ->
            scope.launch {
                // The lookup runs through io. Either a thrown error or a null result leads to the
                // retry snackbar; otherwise the report opens in the reader by node id and path.
                val node = runCatching { io { findChapterNode(w, "AI味检测/$name", name) } }.getOrNull()
                if (node == null) Snack.show("没有找到这份报告，请刷新后重试", true)
                else nav.go(Screen.Reader(w, node.optString("id"), node.optString("path")))
            }
        })
}
