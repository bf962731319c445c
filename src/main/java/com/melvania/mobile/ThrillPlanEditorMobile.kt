/*
 * Shows a full-screen dialog that reads a workspace's plan markdown file, turns each line that
 * parseThrillPlanLine accepts into an editable row, and writes the edited text back. Loading keeps
 * three things: the raw lines, a snapshot of the initial rows, and a base version. save() rebuilds
 * the text by walking the raw lines, so any line that is not a row survives untouched, while new
 * rows go after the last non-blank line. The base version from the load, and then from each write,
 * is passed to the next write. Closing with unsaved differences asks for confirmation first.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Workspace-relative path used for both the read and the write.
 */
private const val THRILL_PLAN_PATH = "立项规划/爽点计划.md"

/**
 * Content used when the read returns no text, so a missing file is edited as if it held only this
 * header.
 */
private const val THRILL_PLAN_HEADER = """# 爽点计划

> 开写前排好的爽点节奏：哪一章附近、什么类型、多大的爽。可以直接改这个文件，也可以在「开写计划」里改。
> 一行一个：`- 第30章｜升级·大｜第一次突破，全场震惊`（强度：小 / 中 / 大）
"""

/**
 * 爽点计划编辑对话框：读取爽点计划文件，逐条编辑后写回。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThrillPlanEditorMobile(
    wsId: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Live edit list; the LazyColumn keys it by token, so tokens must stay unique among current
    // rows.
    val rows = remember { mutableStateListOf<EditableThrill>() }
    // Snapshot taken after a load; it drives the unsaved-changes check and marks which original
    // lines held rows.
    var initialRows by remember { mutableStateOf<List<EditableThrill>>(emptyList()) }
    /** 文件原始行（含空行与非爽点标题行），非爽点行保存时原样保留。 */
    var originalLines by remember { mutableStateOf<List<String>>(emptyList()) }
    // Stays null until a load succeeds; while null, the save button is disabled and a failed load
    // shows the retry screen.
    var baseVersion by remember { mutableStateOf<String?>(null) }
    var fileExists by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    // Set to the line count after a load; loaded rows use their line numbers as tokens, so tokens
    // handed out later never collide with them.
    var nextToken by remember { mutableIntStateOf(0) }

    // Resets loading and error, reads the file off the main thread, then replaces all row state at
    // once.
    fun loadThrillPlan() {
        loading = true
        error = null
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    ArticleApi.readProductFile(wsId, THRILL_PLAN_PATH)
                }
                val content = loaded.first?.text ?: THRILL_PLAN_HEADER
                val lines = content.split("\n")
                val existingRows = lines.mapIndexedNotNull { index, line ->
                    val parsed = parseThrillPlanLine(line) ?: return@mapIndexedNotNull null
                    EditableThrill(
                        index,
                        index,
                        parsed,
                        parsed.chapter?.toString().orEmpty(),
                        parsed.kind,
                        parsed.level,
                        parsed.note,
                    )
                }
                originalLines = lines
                rows.clear()
                // A plan with no rows yet starts from the samples, flagged as examples.
                rows += existingRows.ifEmpty {
                    thrillPlanSamples.mapIndexed { i, s -> EditableThrill(lines.size + i, null, s, s.chapter.toString(), s.kind, s.level, s.note, true) }
                }
                initialRows = existingRows
                nextToken = lines.size + thrillPlanSamples.size
                // Prefers the file's sha256 and falls back to the second element of the read
                // result.
                baseVersion = loaded.first?.sha256 ?: loaded.second
                fileExists = loaded.third
            } catch (e: Exception) {
                // A failed read leaves the earlier rows and version in place and only sets the
                // message.
                error = "读取失败：${e.friendlyError()}"
            }
            // Cleared on both the success and the failure path.
            loading = false
        }
    }

    LaunchedEffect(wsId) { loadThrillPlan() }

    fun save() {
        // Formats a row as a plan line: chapter "30", kind "升级", level "大", note "x" gives "-
        // 第30章｜升级·大｜x". A blank chapter becomes "?" and a blank kind becomes "爽点".
        fun thrillLineOf(row: EditableThrill): String {
            val chapter = row.chapter.trim().ifBlank { "?" }
            val kind = row.kind.trim().ifBlank { "爽点" }
            return "- 第${chapter}章｜$kind·${row.level}｜${row.note.trim()}"
        }

        val changedRows = rows.filter { it.changed() }
        // Stops the save when the file held no rows and every current row is an unchanged example.
        if (rows.any { it.example } && rows.none { it.example.not() || it.changed() } && initialRows.isEmpty()) {
            error = "示例不会直接保存，请先改成自己的爽点。"
            return
        }
        // Only changed rows are checked; untouched rows keep their original text.
        val invalid = changedRows.firstOrNull { row ->
            val chapterText = row.chapter.trim()
            // A blank chapter passes; "0", "100001" and "abc" fail.
            val chapterOk = chapterText.isEmpty() || (chapterText.toIntOrNull()?.let { it in 1..100000 } == true)
            // Kind is capped at 6 characters and may not contain the separator characters that
            // thrillLineOf and the file format use between fields.
            val kindOk = row.kind.length <= 6 && row.kind.none { it in "｜|·:：\n\r" }
            // The note must be non-blank, at most 120 characters and a single line, because each
            // row is written as exactly one line.
            val noteOk = row.note.isNotBlank() && row.note.length <= 120 && row.note.none { it == '\n' || it == '\r' }
            !(chapterOk && kindOk && noteOk)
        }
        if (invalid != null) {
            error = "请填写每条爽点：章号留空或填 1 至 100000，类型不超过 6 字且不含分隔符，内容不超过 120 字。"
            return
        }
        // Line numbers that held rows at load; only these lines can be rewritten or dropped.
        val originalIndexes = initialRows.mapNotNull { it.lineIndex }.toSet()
        val rowByIndex = rows.filter { it.lineIndex != null }.associateBy { it.lineIndex }
        // 原有爽点行：改过的重写，删掉的丢弃，其余行原样保留
        val nextLines = originalLines.mapIndexedNotNull { index, line ->
            if (index in originalIndexes) {
                val edited = rowByIndex[index]
                // A deleted row drops its line, a changed row is reformatted, and an unchanged row
                // keeps its original text verbatim.
                if (edited == null) null else if (edited.changed()) thrillLineOf(edited) else line
            } else {
                line
            }
        }.toMutableList()
        // Rows with no line index are new; example rows are included only once they have been
        // edited.
        val appended = rows.filter { it.lineIndex == null && (it.example.not() || it.changed()) }.map(::thrillLineOf)
        if (appended.isNotEmpty()) {
            // 新增的爽点插到最后一行非空内容之后
            val lastContent = nextLines.indexOfLast { it.isNotBlank() } + 1
            nextLines.addAll(lastContent, appended)
        }
        val text = nextLines.joinToString("\n")
        saving = true
        error = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The returned version becomes the base for the next save from this dialog.
                    baseVersion = ArticleApi.writeProductFile(
                        wsId,
                        THRILL_PLAN_PATH,
                        text,
                        fileExists,
                        baseVersion,
                    )
                }
                fileExists = true
                // Runs only after a successful write.
                onSaved()
            } catch (e: Exception) {
                error = "保存失败：${e.friendlyError()}"
            }
            // Cleared whether the write succeeded or failed, which re-enables the save button.
            saving = false
        }
    }

    // Ignored while a write is running; otherwise it compares the current rows with the load
    // snapshot by list equality.
    fun requestClose() {
        if (saving) return
        val untouchedSamples = initialRows.isEmpty() && rows.none { it.example.not() || it.changed() }
        if (rows.toList() != initialRows && !untouchedSamples) confirmClose = true else onDismiss()
    }

    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = ::requestClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("爽点计划（可选）", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) },
                    navigationIcon = {
                        IconButton(onClick = { requestClose() }) {
                            Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = MelvaNiaTheme.textPrimary, modifier = Modifier.size(24.dp))
                        }
                    },
                    actions = {
                        val noChange = rows.all { it.example || !it.changed() } && rows.none { it.example } && rows.size == initialRows.size
                        TextButton(
                            onClick = { save() },
                            enabled = !noChange && !saving && !loading && baseVersion != null,
                        ) {
                            Text(
                                if (saving) "保存中…" else "保存",
                                color = if (!noChange && !saving && !loading && baseVersion != null) MelvaNiaTheme.primary else MelvaNiaTheme.textMuted,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MelvaNiaTheme.bgDark),
                )
            },
            containerColor = MelvaNiaTheme.bgDark,
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The banner appears only after loading finishes and the read reported no file.
                if (fileExists.not() && loading.not()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MelvaNiaTheme.primary.copy(alpha = 0.08f))
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                    ) {
                        Text("还没有爽点计划", color = MelvaNiaTheme.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("写个几行，或回开写计划用「按这份计划起草」拟一份草案。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                    }
                }
                when {
                    loading -> Text("读取中…", color = MelvaNiaTheme.textMuted, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
                    // The retry screen appears only when a load failed with no rows and no
                    // version, so a failed save never shows it.
                    error != null && rows.isEmpty() && baseVersion == null -> {
                        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                            Text(error.orEmpty(), color = MelvaNiaTheme.textSecondary, fontSize = 13.sp)
                            Spacer(Modifier.height(12.dp))
                            TextButton(onClick = { loadThrillPlan() }) { Text("重试", color = MelvaNiaTheme.primary, fontSize = 13.sp) }
                        }
                    }
                    else -> {
                        LazyColumn(
                            contentPadding = PaddingValues(24.dp, 16.dp, 24.dp, 40.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            item {
                                Text("一行一个：第N章  类型  强度  —— 强度填 小 / 中 / 大。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                            }
                            // Keying by token keeps each row's item identity stable while rows are
                            // edited, removed or added.
                            itemsIndexed(rows, key = { _, it -> it.token }) { index, row ->
                                ThrillPlanRow(
                                    row = row,
                                    index = index,
                                    mutable = rows.all { it.example } || row.changed(),
                                    onChange = { next ->
                                        if (next.example) {
                                            // Editing an example row replaces the whole list with
                                            // that single edited row.
                                            rows.clear()
                                            rows += next
                                        } else {
                                            val index = rows.indexOfFirst { it.token == next.token }
                                            // Replaces the row by token; if the token is no longer
                                            // in the list, the edit is ignored.
                                            if (index >= 0) rows[index] = next
                                        }
                                    },
                                    onRemove = {
                                        val kept = rows.filterNot { it.token == row.token }
                                        rows.clear()
                                        if (kept.isEmpty() && row.example) {
                                            // Removing the last example row puts the first sample
                                            // back under the same token, flagged as an example, so
                                            // the list does not become empty of examples.
                                            val sample = thrillPlanSamples.first()
                                            rows += EditableThrill(
                                                row.token,
                                                null,
                                                null,
                                                sample.chapter.toString(),
                                                sample.kind,
                                                sample.level,
                                                sample.note,
                                                true,
                                            )
                                        } else {
                                            rows += kept
                                        }
                                    },
                                )
                            }
                            item {
                                // If every row is an example, they are cleared first, so a new row
                                // never sits beside examples. The new row takes the next token,
                                // has no line index and defaults to level "中".
                                TextButton(
                                    onClick = {
                                        if (rows.all { it.example }) rows.clear()
                                        rows += EditableThrill(
                                            nextToken++,
                                            null,
                                            null,
                                            "",
                                            "",
                                            "中",
                                            "",
                                        )
                                    },
                                ) {
                                    Text("+ 加一条", color = MelvaNiaTheme.primary, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                }
                            }
                            // Shown below the list for save and validation messages, and for load
                            // errors once rows exist.
                            if (error != null) {
                                item { Text(error.orEmpty(), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
                            }
                        }
                    }
                }
            }
        }
    }

    // Choosing "放弃" closes without saving; dismissing the prompt or choosing "继续编辑" returns to
    // editing.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClose = false
                        onDismiss()
                    },
                ) { Text("放弃", color = MelvaNiaTheme.primary) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClose = false }) { Text("继续编辑", color = MelvaNiaTheme.textSecondary) }
            },
            title = { Text("放弃未保存的计划？", color = MelvaNiaTheme.textSecondary, fontSize = 15.sp) },
            text = { Text("改动还没保存，关闭后会丢失。", color = MelvaNiaTheme.textMuted) },
        )
    }
}

/** 示范爽点：计划里还没有爽点时先列出来，改过才会保存。 */
private val thrillPlanSamples = listOf(
    PlannedThrill(3, "打脸", "中", "废丹房里当众炼成残方，执事改口"),
    PlannedThrill(30, "升级", "大", "第一次突破，全场震惊"),
)

/** 计划文件按路径读写：读返回 (全文, 无文件时的空版本, 是否存在)；写返回新版本。 */
private object ArticleApi {
    fun readProductFile(wsId: String, path: String): Triple<Api.FullText?, String?, Boolean> {
        val name = path.substringAfterLast('/')
        val kids = Api.children(wsId, path.substringBeforeLast('/', ""), name)
        val id = (0 until kids.length()).mapNotNull { kids.optJSONObject(it) }
            .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }?.optString("id")
        return if (id.isNullOrEmpty()) Triple(null, "", false) else Triple(Api.fullText(id), null, true)
    }

    fun writeProductFile(wsId: String, path: String, text: String, exists: Boolean, baseVersion: String?): String? =
        (if (exists) Api.saveText(wsId, path, text, baseVersion) else Api.createFile(wsId, path, text))
            .optString("sha256").takeIf { it.isNotEmpty() }
}

/** 计划里的一行：交给爽点卡片编辑，改动与删除经 onChange / onRemove 回到列表。 */
@Composable
private fun ThrillPlanRow(row: EditableThrill, index: Int, mutable: Boolean, onChange: (EditableThrill) -> Unit, onRemove: () -> Unit) {
    // The card edits the list at the row's index, so the row stands there (the places before it only pad).
    val one = remember(row, index) { mutableStateListOf(*Array(index + 1) { row }) }
    val saving = remember { mutableStateOf(false) }
    LaunchedEffect(one) {
        snapshotFlow { one.toList() }.drop(1).collect { if (it.size <= index) onRemove() else onChange(it[index]) }
    }
    Surface(shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, if (mutable) MelvaNiaTheme.primary else MelvaNiaTheme.borderGlass)) {
        Column { ThrillRowCardContent(row, index, one, saving) }
    }
}
