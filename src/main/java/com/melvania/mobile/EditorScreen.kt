/*
 * Edits one file's text. The screen loads the full text and its sha256 revision, and it counts as
 * dirty whenever the field differs from the last loaded or saved text. A save sends the base
 * revision and adopts the returned one. A VERSION_CONFLICT error offers an overwrite or a reload,
 * and an ENCODING_UNREPRESENTABLE error offers to save as UTF-8. A bottom sheet lists the file's
 * annotations with replies and live agent progress. It also lets the user annotate the lines
 * selected in the editor: selectedLines turns the selection into a line range, and
 * createAnnotation anchors that range against the current editor text.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Passed with the editor's value state to TextEditSymbolRow.
 */
private val EDITOR_SYMBOLS = listOf("，", "。", "、", "“", "”", "……", "——", "！", "？", "「", "」", "# ", "- ", "**")

/** 文本编辑：改正文、按版本保存（冲突时可覆盖或重载），选中几行后添加批注。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(wsId: String, nodeId: String, path: String, nav: Nav) {
    val scope = rememberCoroutineScope()
    // The states keyed on nodeId reset when another file opens, so text, saved copy and revision
    // never mix between files.
    val value = remember(nodeId) { mutableStateOf(TextFieldValue("")) }
    val saved = remember(nodeId) { mutableStateOf("") }
    val baseRev = remember(nodeId) { mutableStateOf<String?>(null) }
    val loading = remember(nodeId) { mutableStateOf(true) }
    val loadError = remember(nodeId) { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Holds the server's conflict message; non-null opens the overwrite-or-reload dialog.
    val conflict = remember { mutableStateOf<String?>(null) }
    // Holds the encoding error message; non-null opens the UTF-8 dialog.
    val askUtf8 = remember { mutableStateOf<String?>(null) }
    val showAnnotations = remember { mutableStateOf(false) }
    // 助手菜单要章节号，由文件路径推断；推断不出时不显示「助手」。
    val assistantChapter = remember(path) { mutableStateOf(ChapterInference.chapterOfPath(path)) }
    val assistantMenu = remember { mutableStateOf(false) }
    val assistantAction = remember { mutableStateOf("") }
    // Defaults to true and stays true if the node detail call fails or lacks the field.
    val reviewable = remember(nodeId) { mutableStateOf(true) }
    val wsName = remember(wsId) { mutableStateOf("") }

    // Called by the nodeId effect and by the conflict dialog's reload button.
    suspend fun load() {
        loading.value = true
        try {
            // A null element yields empty text and a null base revision.
            val ft = Ref.ObjectRef<Api.FullText?>()
            io { fetchFullText(ft, nodeId) }
            val text = ft.element?.text.orEmpty()
            // A fresh TextFieldValue puts the cursor at the start and drops any selection.
            value.value = TextFieldValue(text)
            // Matching saved to the loaded text makes dirty false right after a load.
            saved.value = text
            baseRev.value = ft.element?.sha256
            loadError.value = null
        } catch (e: Exception) {
            // On failure the previous text, saved copy and revision are left as they were.
            loadError.value = "读取失败：${friendlyError(e)}"
        }
        loading.value = false
    }
    LaunchedEffect(nodeId) {
        load()
        // These calls run after load and fail silently, leaving reviewable and wsName at their
        // defaults.
        runCatching { io { Api.nodeDetail(nodeId) } }.onSuccess { reviewable.value = it.optBoolean("reviewable", true) }
        runCatching { io { Api.workspaces() } }.onSuccess { l -> wsName.value = l.objects().firstOrNull { it.optString("id") == wsId }?.optString("name").orEmpty() }
    }
    // The text is captured when save is called, so edits typed while the request runs are not part
    // of it.
    fun save(overwrite: Boolean, toUtf8: Boolean) {
        val text = value.value.text
        saving.value = true
        scope.launch {
            try {
                val r = Ref.ObjectRef<JSONObject?>()
                io { saveTextEdit(r, wsId, path, text, overwrite, toUtf8, baseRev) }
                // The response's sha256 becomes the base for the next save; if it is absent, the
                // old base is kept.
                baseRev.value = r.element?.optNullableString("sha256") ?: baseRev.value
                // Since saved takes the captured text, anything typed during the save still counts
                // as dirty afterwards.
                saved.value = text
                Snack.show("已保存")
            } catch (e: Exception) {
                // Only an ApiException carries a code; any other exception gives null and falls
                // through to the failure snack.
                when ((e as? ApiException)?.code) {
                    "VERSION_CONFLICT" -> conflict.value = e.message
                    "ENCODING_UNREPRESENTABLE" -> askUtf8.value = e.message
                    else -> Snack.show("保存失败：${friendlyError(e)}", true)
                }
            }
            // Runs after a success and after any caught failure, which re-enables the save button.
            saving.value = false
        }
    }
    // Recomputed on every composition; it gates saving here and annotating in the sheet.
    val dirty = value.value.text != saved.value

    PageScaffold(path.substringAfterLast('/'), { nav.back() }, {
        // Saving is possible only with unsaved changes, no save in flight, and no load in
        // progress.
        TextButton(onClick = { save(false, false) }, enabled = dirty && !saving.value && !loading.value) { Text(if (saving.value) "保存中…" else "保存") }
    }) {
        Column(Modifier.fillMaxSize().imePadding()) {
            if (loading.value || saving.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            loadError.value?.let { Text(it, Modifier.padding(16.dp), color = MelvaNiaTheme.rose, fontSize = 13.sp) }
            TextEditSymbolRow(EDITOR_SYMBOLS, value)
            TextField(
                value.value, { value.value = it },
                Modifier.weight(1f).fillMaxWidth(),
                enabled = !loading.value,
                textStyle = androidx.compose.ui.text.TextStyle(fontSize = 15.sp, lineHeight = 24.sp, color = MelvaNiaTheme.textPrimary),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                ),
            )
            // The line count is newlines plus one, so empty text counts as one line; the returned
            // object is invoked at once.
            TextEditFooterContent(showAnnotations, path, value.value.text.count { it == '\n' } + 1, value, saving,
                assistantChapter, dirty, assistantMenu, loading, assistantAction)()
        }
    }

    // Overwrite retries the save with overwrite true, and reload calls load, which discards
    // unsaved edits.
    conflict.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { conflict.value = null },
            title = { Text("文件已在别处修改") },
            text = { Text(msg.ifBlank { "保存时发现文件已有新版本。" } + "\n覆盖会用你的内容替换新版本；重新载入会丢掉这里未保存的修改。") },
            confirmButton = { TextButton(onClick = { conflict.value = null; save(true, false) }) { Text("覆盖保存") } },
            dismissButton = { TextButton(onClick = { conflict.value = null; scope.launch { load() } }) { Text("重新载入") } },
        )
    }
    // Confirming retries the same text with toUtf8 true and overwrite false.
    askUtf8.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { askUtf8.value = null },
            title = { Text("改存为 UTF-8？") },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { askUtf8.value = null; save(false, true) }) { Text("改存 UTF-8") } },
            dismissButton = { TextEditClearButton(askUtf8) },
        )
    }
    if (showAnnotations.value) {
        ModalBottomSheet(
            onDismissRequest = { showAnnotations.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MelvaNiaTheme.surfaceDark,
        ) {
            // The sheet receives the live field value, including its selection, along with dirty,
            // so it can pick and guard the lines to annotate.
            EditorAnnotationsSheet(wsId, nodeId, value.value, dirty, reviewable) { nav.go(Screen.AnnotationDetail(it)) }
        }
    }
    // 助手菜单选中的动作：打开本章的逐章写作工作台（章节固定），由工作台交给电脑端。
    if (assistantAction.value.isNotEmpty()) assistantChapter.value?.let { chapter ->
        ChapterWorkbenchDialog(
            wsId, wsName.value, { nav.go(Screen.AnnotationDetail(it)) },
            openChapter = { id, p -> nav.go(Screen.Reader(wsId, id, p)) },
            openEditor = { id, p -> nav.go(Screen.Editor(wsId, id, p)) },
            openSettlement = { nav.go(Screen.ChapterSettlement(wsId, wsName.value, it)) },
            onDismiss = { assistantAction.value = "" },
            initialChapter = chapter, initialAction = assistantAction.value,
        )
    }
}

/** 编辑器的批注面板：本文件的批注（含回复、进度），以及对选中行新建批注。 */
@Composable
private fun EditorAnnotationsSheet(
    wsId: String, nodeId: String, field: TextFieldValue, dirty: Boolean,
    reviewable: MutableState<Boolean>, openAnnotation: (String) -> Unit,
) {
    // This state belongs to the sheet's composition, so closing the sheet drops the list, the
    // draft and the progress.
    val scope = rememberCoroutineScope()
    val annotations = remember { mutableStateOf(listOf<AnnotationInfo>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Maps an agent task id to its latest progress text; the refresh only adds ids that are not
    // already present.
    val liveProgress = remember { mutableStateMapOf<String, String>() }
    // submitEditorAnnotation reads these composer fields and resets them after a successful
    // create.
    val draft = remember { EditorAnnotationDraft() }
    val assistant = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    LaunchedEffect(nodeId) { editorAnnotationsSheetRefresh(nodeId, annotations, error, liveProgress, loading) }
    // Runs when composing flips. It fetches the default assistant key only if none is chosen yet,
    // and a failure or null leaves it empty.
    LaunchedEffect(draft.composing) {
        if (draft.composing && assistant.value.isEmpty())
            assistant.value = runCatching { parseDesktopAgent(io { fetchDesktopAgent(wsId) })?.defaultKey }.getOrNull().orEmpty()
    }
    // Recomputed from the current selection, so the button label and the preview follow the
    // cursor.
    val (startLine, endLine) = selectedLines(field.text, field.selection)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("批注", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Applies the same dirty and reviewable checks as submit, but explains the refusal in
            // a snack instead of returning silently.
            if (!draft.composing) TextButton(onClick = {
                when {
                    dirty -> Snack.show("请先保存正文，再添加批注")
                    !reviewable.value -> Snack.show("该文件已关闭新增批注")
                    else -> draft.composing = true
                }
            }) { Text("为第 $startLine–$endLine 行添加") }
        }
        if (draft.composing) {
            Surface(shape = RoundedCornerShape(8.dp), color = MelvaNiaTheme.surfaceCard) {
                ReaderQuotePreview(field.text.split('\n').drop(startLine - 1).take(endLine - startLine + 1).joinToString("\n"))
            }
            OutlinedTextField(draft.body, { draft.body = it }, Modifier.fillMaxWidth(), label = { Text("批注内容") }, minLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // "normal" is also the value a successful submit resets to.
                listOf("normal" to "普通", "high" to "高", "urgent" to "紧急", "low" to "低").forEach { (v, label) ->
                    FilterChip(draft.priority == v, { draft.priority = v }, { Text(label) })
                }
            }
            // createAnnotation splits this on commas, trims each piece and drops empty ones.
            OutlinedTextField(draft.labels, { draft.labels = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("标签（逗号分隔）") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("交给云端助手处理", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary)
                // The switch decides whether agent dispatch is requested and which confirmation
                // message submit shows.
                Switch(draft.assign, { draft.assign = it })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button checks only body and submitting; submitEditorAnnotation re-checks
                // dirty and reviewable itself.
                Button(
                    onClick = {
                        submitEditorAnnotation(nodeId, field.text, startLine, endLine, draft, assistant, error, annotations, loading,
                            liveProgress, scope, dirty, reviewable, submitting)
                    },
                    enabled = draft.body.isNotBlank() && !submitting.value,
                ) { Text(if (submitting.value) "提交中…" else "添加批注") }
                // Cancel only hides the composer; the typed body, labels and priority stay in the
                // draft.
                TextButton(onClick = { draft.composing = false }) { Text("取消") }
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text("读取批注失败：$it", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
        // The empty message appears only after a load that finished without error.
        if (!loading.value && error.value == null && annotations.value.isEmpty()) Text("还没有批注", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        annotations.value.forEach { a ->
            Surface(shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceCard) {
                Column(Modifier.fillMaxWidth().clickable { openAnnotation(a.id) }.padding(12.dp)) {
                    Text("第 ${a.startLine}–${a.endLine} 行 · ${annotationStatusLabel(a.status)}", color = annLineBar(a.status), fontSize = 11.sp)
                    Text(a.body, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                    // Progress shows only when the annotation has an agent task id and
                    // liveProgress holds text for it.
                    a.agentTaskId?.let { liveProgress[it] }?.let { Text("助手：$it", color = MelvaNiaTheme.violet, fontSize = 11.sp) }
                    EditorAnnotationReplies(a)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 选区（或光标）所在的首末行，1 起。 */
internal fun selectedLines(text: String, selection: TextRange): Pair<Int, Int> {
    fun lineAt(offset: Int) = text.take(offset.coerceIn(0, text.length)).count { it == '\n' } + 1
    // A selection ending just after a newline does not take in the next line. For "a\nb\n" with
    // selection 0..2, end becomes 1, so the result is (1, 1) instead of (1, 2).
    val end = if (selection.max > selection.min && text.getOrNull(selection.max - 1) == '\n') selection.max - 1 else selection.max
    // maxOf keeps the end line at or after the start line; a bare cursor gives the same line
    // twice.
    return lineAt(selection.min) to maxOf(lineAt(selection.min), lineAt(end))
}

/** 按编辑器里的正文为选中行建锚点并创建批注；选中行已不在正文里时抛 IllegalStateException。 */
internal fun createAnnotation(
    nodeId: String, body: String, text: String, startLine: Int, endLine: Int,
    priority: String, labels: String, assign: Boolean, assistant: String,
): JSONObject {
    // Anchored against the editor's current text; a null anchor throws, and the submit path shows
    // this exception's message.
    val anchor = Api.anchorSnippet(text.split('\n'), 1, startLine, endLine, null)
        ?: throw IllegalStateException("正文已变更，请重新选择要批注的行")
    // The body is trimmed, and a blank assistant key is passed as null.
    return Api.createAnnotation(
        nodeId, startLine, endLine, body.trim(), assign, priority,
        labels.split(',').map(String::trim).filter(String::isNotEmpty), "desktop", assistant.ifBlank { null }, anchor,
    )
}

/** 一条批注的回复（GET /annotations/{id} 的 replies）。 */
internal fun fetchReplies(annotation: AnnotationInfo): List<ReplyInfo> {
    // A response without a replies array gives an empty list.
    val arr = Api.annotation(annotation.id).optJSONArray("replies") ?: return emptyList()
    return (0 until arr.length()).map { ReplyInfo(arr.getJSONObject(it)) }
}

/** 编辑器「助手」菜单：选中的动作记到 assistantAction。 */
internal class TextEditDropdownContent(
    private val assistantMenu: MutableState<Boolean>,
    private val assistantAction: MutableState<String>,
) {
    /**
     * invoke lets a caller use an instance like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Each item closes the menu and records its action. A non-empty action together with an
        // inferred chapter opens the chapter workbench dialog.
        listOf("audit" to "审稿", "revise" to "按审稿修订").forEach { (action, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { assistantMenu.value = false; assistantAction.value = action })
        }
    }
}
