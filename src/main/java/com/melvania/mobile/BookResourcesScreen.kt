/*
 * Reads a book's resource snapshot, a JSON file in the workspace, and shows it as sections for
 * characters, relations, places, the main line and chapters. A LaunchedEffect keyed on the
 * workspace and a reload counter reads the file. The raw object is kept for the relation graph and
 * the character lookup, while the parsed ResourceView drives the text lists. The collect, chapter
 * preview, character card and add-character dialogs each open from their own state holder. The
 * ones that save something close themselves and bump the counter, so the snapshot is read again.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray
import org.json.JSONObject

/** 电脑端「读取作品资料」写回空间的资料快照。 */
const val BOOK_RESOURCES_PATH = "写作任务/作品资料.json"

/** 资料快照 → ResourceView；字段名与各 Res* 模型一致。 */
internal fun parseResourceView(o: JSONObject): ResourceView {
    // A missing counts object becomes an empty one, so every count reads 0 instead of failing.
    val c = o.optJSONObject("counts") ?: JSONObject()
    return ResourceView(
        o.optString("generatedAt"),
        ResCounts(c.optInt("characters"), c.optInt("places"), c.optInt("settled"), c.optInt("mainDone"), c.optInt("mainTotal")),
        o.optJSONArray("characters").objects().map {
            ResCharacter(it.optString("name"), it.optString("tier"), it.optString("tierLabel"), it.optString("role"),
                it.optString("latest"), it.optInt("appearances"), it.optString("key"))
        },
        o.optJSONArray("relations").objects().map {
            // isNull is true for both a missing key and JSON null, so either one gives a null
            // chapter here rather than optInt's 0. Score and tension below are read the same way.
            ResRelation(it.optString("a"), it.optString("b"), it.optString("label"), it.optString("source"),
                if (it.isNull("chapter")) null else it.optInt("chapter"), it.optString("note"), it.optString("plan"))
        },
        o.optJSONArray("mainLine").objects().map {
            // optString and optInt fall back to an empty string and 0, so a node with missing
            // fields still parses.
            ResNode(it.optString("id"), it.optString("text"), it.optString("range"), it.optString("state"), it.optInt("pct"))
        },
        o.optJSONArray("tension").objects().map { ResPoint(it.optInt("ch"), if (it.isNull("score")) null else it.optDouble("score")) },
        o.optJSONArray("chapters").objects().map {
            ResChapter(it.optInt("ch"), it.optString("nodeId"), it.optString("path"), it.optString("title"), it.optString("state"),
                it.optInt("words"), it.optString("summary"), it.optBoolean("pending"), it.optString("mood"), it.optInt("thrill"),
                if (it.isNull("tension")) null else it.optDouble("tension"), it.optString("settledAt"))
        },
        o.optJSONArray("places").objects().map { ResPlace(it.optString("name"), it.optInt("first"), it.optInt("last"), it.optInt("who")) },
        o.optJSONObject("summaryWindow")?.let { ResourceSummaryWindow(it.optInt("limit"), it.optInt("fromChapter")) },
    )
}

@Composable
internal fun SettlementButtonLabel(chapter: ResChapter) {
    // A pending chapter reads 结算中, and any other chapter reads 去结算.
    Text(if (chapter.pending) "结算中" else "去结算")
}

/** 作品资料：读空间里的资料快照，显示人物、关系图、地点、主线和章节；没有快照时请电脑端读取。 */
@Composable
fun BookResourcesScreen(wsId: String, wsName: String, nav: Nav) {
    // Incrementing this counter re-keys the LaunchedEffect below, which reads the snapshot again.
    val reload = remember { mutableIntStateOf(0) }
    // Null until the first read finishes. After that it holds a view, a message about a missing
    // snapshot, or an offline error.
    val state = remember { mutableStateOf<ResourceReadState?>(null) }
    val details = remember { mutableStateOf(JSONObject()) }
    val collecting = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<ResChapter?>(null) }
    val card = remember { mutableStateOf<JSONObject?>(null) }
    val adding = remember { mutableStateOf(false) }
    LaunchedEffect(wsId, reload.intValue) {
        state.value = try {
            val raw = readWorkspaceText(wsId, BOOK_RESOURCES_PATH)
            // A missing file is not an error: offline stays false, so the message shows in muted
            // text rather than rose.
            if (raw == null) ResourceReadState(null, false, "还没有作品资料，请先让电脑读取。")
            else JSONObject(raw).let { details.value = it; ResourceReadState(parseResourceView(it), false, null) }
        } catch (e: Exception) {
            ResourceReadState(null, true, "读取作品资料失败：" + friendlyError(e))
        }
    }
    val openAnnotation: (String) -> Unit = { collecting.value = false; nav.go(Screen.AnnotationDetail(it)) }
    // The completion callback closes the dialog and bumps the counter, so the new snapshot is
    // read.
    if (collecting.value) FullResourcesDialog(wsId, wsName, openAnnotation, onDismiss = { collecting.value = false }) {
        collecting.value = false
        reload.intValue++
    }
    preview.value?.let { ch -> ResourceChapterPreview(wsId, wsName, ch, nav) { preview.value = null } }
    // Saving a card closes the editor and reloads, while dismissing only closes it.
    card.value?.let { c -> CharacterCardEditor(c, onDismiss = { card.value = null }) { card.value = null; reload.intValue++ } }
    if (adding.value) AddCharacterDialog(wsId, details.value, onDismiss = { adding.value = false }) { adding.value = false; reload.intValue++ }
    PageScaffold("作品资料 · $wsName", onBack = { nav.back() }, actions = {
        TextButton(onClick = { collecting.value = true }) { Text("读取作品资料") }
    }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val read = state.value
            // Rose marks an offline failure, and muted text marks a snapshot that simply does not
            // exist yet.
            read?.emptyMessage?.let { Text(it, color = if (read.offline) MelvaNiaTheme.rose else MelvaNiaTheme.textMuted, fontSize = 12.sp) }
            GlassCard(pad = 14) {
                BookCanonEntries(wsId, wsName) { id, title, owner, canEdit -> nav.go(Screen.KnowledgeDetail(id, title, owner, canEdit)) }
            }
            // The canon entries above still show without a view. Everything below needs one, so
            // the column stops here.
            val view = read?.view ?: return@Column
            val n = view.counts
            // For example, counts 5, 3, 12, 2 and 6 read 人物 5 · 地点 3 · 已结算 12 章 · 主线 2/6.
            Text("人物 ${n.characters} · 地点 ${n.places} · 已结算 ${n.settled} 章 · 主线 ${n.mainDone}/${n.mainTotal}",
                color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            GlassCard(pad = 14) {
                Text("人物", fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                view.characters.forEach {
                    // A blank tierLabel falls back to the raw tier, and the role line is added
                    // only when it is not blank.
                    Text("${it.name} · ${it.tierLabel.ifBlank { it.tier }} · 出场 ${it.appearances} 章" + (if (it.role.isBlank()) "" else "\n${it.role}"),
                        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
                TextButton(onClick = { adding.value = true }) { Text("添加人物") }
            }
            GlassCard(pad = 14) {
                CharacterRelationGraph(details.value) { name ->
                    val found = details.value.optJSONObject("canon")?.optJSONArray("characters").objects().firstOrNull { it.optString("name") == name }
                    if (found?.optJSONObject("source") != null) card.value = found else Snack.show("没有「$name」的人物卡")
                }
            }
            GlassCard(pad = 14) {
                Text("地点", fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                view.places.forEach {
                    Text("${it.name} · 第 ${it.first}–${it.last} 章 · ${it.who} 人到过", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                }
            }
            // Only the main line card hides when its list is empty. The other cards show their
            // headings regardless.
            if (view.mainLine.isNotEmpty()) GlassCard(pad = 14) {
                Text("主线", fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                view.mainLine.forEach { Text("${it.text} · ${it.range} · ${it.state} ${it.pct}%", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
            }
            GlassCard(pad = 14) {
                Text("章节", fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                // Tapping a chapter row opens its preview dialog.
                view.chapters.forEach { ch ->
                    Text("第 ${ch.ch} 章 ${ch.title} · ${ch.state} · ${ch.words} 字", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().clickable { preview.value = ch }.padding(vertical = 4.dp))
                }
            }
            if (view.generatedAt.isNotBlank()) Text("整理于 ${view.generatedAt}", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
        }
    }
}

/** 章节预览：读这一章的正文，可去阅读、修改、改作、结算。 */
@Composable
private fun ResourceChapterPreview(wsId: String, wsName: String, chapter: ResChapter, nav: Nav, onDismiss: () -> Unit) {
    // The preview content receives this counter, and incrementing it re-runs the read below.
    val refresh = remember { mutableIntStateOf(0) }
    val text = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(chapter, refresh.intValue) {
        // The old error is cleared before each read, while the old text stays visible until the
        // new text arrives.
        error.value = null
        // A missing chapter file shows as empty text rather than an error.
        try { text.value = readWorkspaceText(wsId, chapter.path).orEmpty() } catch (e: Exception) { error.value = friendlyError(e) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark, modifier = Modifier.heightIn(max = 640.dp)) {
            // ResourceChapterPreviewContent returns a composable that the trailing () invokes at
            // once. Each navigation action closes the dialog before going to its screen.
            ResourceChapterPreviewContent(chapter, onDismiss, refresh,
                openReader = { onDismiss(); nav.go(Screen.Reader(wsId, chapter.nodeId, chapter.path)) },
                openEditor = { onDismiss(); nav.go(Screen.Editor(wsId, chapter.nodeId, chapter.path)) },
                openWorkbench = { onDismiss(); nav.go(Screen.CloudWriterChat(wsId, wsName)) },
                openSettlement = { onDismiss(); nav.go(Screen.ChapterSettlement(wsId, wsName, chapter.ch)) },
                text, error)()
        }
    }
}
