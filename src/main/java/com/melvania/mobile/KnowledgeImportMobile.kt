/*
 * Lets the user pick a phone folder with the system document-tree picker, walks it recursively for
 * Markdown files and sends them to a knowledge base in batches. The picker callback runs
 * scanImportFiles on the IO dispatcher and stores the result in the files state. Each top-level
 * folder gets a suggested category from importCategory, which the dialog lets the user override
 * for one folder or for all of them. On confirm, importFiles reads each file through
 * readImportContent and derives a title, optionally trimmed by cleanImportTitle. It flushes
 * batches to Api.importKnowledgeEntries and sums the returned counts into an ImportResult, while
 * the Compose state is shared by the picker callback, both coroutines and the dialog body.
 */
package com.melvania.mobile

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Category keys offered in the bulk dropdown; the first entry, "topic", is the dropdown's initial
 * selection, and importCategory only returns values from this list.
 */
private val importCategories = listOf("topic", "hook", "outline", "character", "world", "scene", "dialogue", "prose", "edit", "ops", "case", "material", "method")

/** 遍历树型 URI 下的全部 .md 文件。 */
private fun scanImportFiles(resolver: ContentResolver, tree: Uri): List<ImportFile> {
    // Filled across the whole recursion; each path is relative to the picked root.
    val out = ArrayList<ImportFile>()
    // The column order is fixed so that getString(0), (1) and (2) in walk read the id, name and
    // MIME type.
    val cols = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
    // Depth-first recursion: each directory's children are queried through the tree URI, and path
    // carries the slash-joined relative path, e.g. "大纲/第01节.md".
    fun walk(docId: String, path: String) {
        // A null cursor aborts the entire scan with an exception, whose message the picker
        // callback displays.
        val cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId), cols, null, null, null)
            ?: error("无法读取所选目录")
        cursor.use { c ->
            while (c.moveToNext()) {
                val childId: String? = c.getString(0)
                // Rows without a display name are dropped; a missing MIME type becomes "" so the
                // row is treated as a file.
                val name = c.getString(1) ?: continue
                val mime = c.getString(2) ?: ""
                // Names starting with "." or "_" are skipped, and for a directory this prunes its
                // whole subtree.
                if (name.startsWith(".") || name.startsWith("_")) continue
                // At the root the path is just the name; deeper levels are joined with "/", which
                // importFiles and the dialog later split on.
                val child = if (path.isEmpty()) name else "$path/$name"
                // Directories recurse; anything else is kept only with a case-insensitive .md
                // suffix, so "Notes.MD" counts.
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) walk(childId!!, child)
                else if (name.endsWith(".md", ignoreCase = true)) {
                    out += ImportFile(DocumentsContract.buildDocumentUriUsingTree(tree, childId), child)
                }
            }
        }
    }
    // Starts from the root document id of the picked tree, with an empty path.
    walk(DocumentsContract.getTreeDocumentId(tree), "")
    return out
}

/** 按目录名关键词推测归类，无法判断时归 method。 */
internal fun importCategory(folder: String): String {
    // Matching is substring-based on the lowercased name, so "AIGC" in a folder name also matches
    // "aigc".
    val d = folder.lowercase()
    fun has(vararg w: String) = w.any { d.contains(it) }
    // Branch order breaks ties: a folder containing both "素材" and "大纲" becomes material because
    // that branch is tested first.
    return when {
        has("素材", "名字", "名单", "词库", "语录") -> "material"
        has("拆书", "案例", "复盘", "爆款", "实操") -> "case"
        has("大纲", "结构", "节奏", "三幕", "卷", "章纲") -> "outline"
        has("开篇", "钩子", "黄金三章", "前3章") -> "hook"
        has("人物", "角色", "塑造", "群像") -> "character"
        has("世界观", "设定", "力量体系", "金手指") -> "world"
        has("对话") -> "dialogue"
        has("场景", "描写", "画面") -> "scene"
        has("文笔", "语感", "去ai", "润色", "文风", "写作宝典", "aigc") -> "prose"
        has("审稿", "修改", "自查", "校对") -> "edit"
        has("选题", "题材", "立项", "卖点", "攻略") -> "topic"
        has("运营", "投稿", "签约", "平台", "数据", "教程", "使用说明", "工具", "陪跑", "训练营") -> "ops"
        else -> "method"
    }
}

/** 读取并校验单个源文件，极大文件或空内容返回 null（计入 skipped）。 */
private fun readImportContent(resolver: ContentResolver, uri: Uri): String? {
    // A null stream yields null; otherwise the file is read in 8 KB chunks.
    val text = resolver.openInputStream(uri)?.use { s ->
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val n = s.read(chunk); if (n < 0) break
            // The early return exits readImportContent itself with null once the total would pass
            // 524,288 bytes, e.g. 510 KB buffered plus an 8 KB chunk; use still closes the stream,
            // and importFiles counts the file as skipped.
            if (buf.size() + n > 512 * 1024) return null
            buf.write(chunk, 0, n)
        }
        // Decoding happens only after the whole file is buffered, so a multi-byte character split
        // across two chunks stays intact.
        String(buf.toByteArray(), Charsets.UTF_8)
    } ?: return null
    // A leading byte-order mark is dropped and CRLF line endings become LF.
    val clean = text.removePrefix("\uFEFF").replace("\r\n", "\n")
    // Whitespace-only content is also returned as null.
    return clean.ifBlank { null }
}

private fun cleanImportTitle(raw: String): String {
    var t = raw.trim()
    // Each pattern is anchored at the start and removes one kind of numbering prefix: column
    // numbers, "第N节/章/讲", a parenthesised number, one to three digits followed by a separator, or
    // a 【…】 tag of at most 12 characters.
    val patterns = listOf(
        Regex("^栏目\\s*\\d+\\s*[-_]?\\s*\\d*\\s*[-_、.:：]?\\s*"),
        Regex("^第\\s*\\d+\\s*[节章讲]\\s*[-_、.:：]?\\s*"),
        Regex("^[（(]\\s*\\d+\\s*[)）]\\s*"),
        Regex("^\\d{1,3}\\s*[-_、.:：]\\s*"),
        Regex("^【[^】]{0,12}】\\s*"),
    )
    // Repeated passes let stacked prefixes peel off, e.g. "栏目01-02-第3节 开篇" loses "栏目01-02-" and
    // then "第3节 ", leaving "开篇".
    repeat(3) {
        for (p in patterns) {
            val candidate = t.replaceFirst(p, "").trim()
            // A strip is kept only if at least two characters remain, so "01-A" stays whole
            // instead of shrinking to "A".
            if (candidate.length >= 2) t = candidate
        }
    }
    return t.ifBlank { raw.trim() }
}

/** 分批写入：每批最多 50 条、正文累计不超过 3MB，逐批调用 Api 导入。 */
internal fun importFiles(
    resolver: ContentResolver,
    baseId: String,
    files: List<ImportFile>,
    categories: Map<String, String>,
    strip: Boolean,
): ImportResult {
    // created and updated come from the server responses; skipped counts only files that read as
    // null here.
    var created = 0; var updated = 0; var skipped = 0
    var batch = JSONArray(); var bytes = 0
    // Sends the pending batch, if any, and resets it; an exception from the API call propagates
    // out of importFiles, and batches already flushed are not undone here.
    fun flush() {
        if (batch.length() == 0) return
        val res = Api.importKnowledgeEntries(baseId, batch)
        // optInt reads a missing key as 0.
        created += res.optInt("created"); updated += res.optInt("updated")
        batch = JSONArray(); bytes = 0
    }
    for (f in files) {
        // Any read failure becomes a skip instead of aborting the import.
        val content = try { readImportContent(resolver, f.uri) } catch (_: Exception) { null }
        if (content == null) { skipped++; continue }
        // Size is counted in UTF-8 bytes, matching the 3 MB budget, not in characters.
        val size = content.toByteArray(Charsets.UTF_8).size
        // The check runs before the file is added: with 2.9 MB pending, a 200 KB file flushes the
        // batch first and starts a new one, and so does a 51st entry.
        if (batch.length() >= 50 || bytes + size > 3 * 1024 * 1024) flush()
        // The category key is the first path segment; a file at the root gets "", which has no map
        // entry, so it falls back to "method".
        val folder = f.path.substringBefore('/', "")
        // dropLast(3) removes the ".md" extension in whatever case it was written.
        val rawTitle = f.path.substringAfterLast('/').dropLast(3)
        val title = if (strip) cleanImportTitle(rawTitle) else rawTitle
        val item = JSONObject().put("title", title)
            .put("category", categories[folder] ?: "method").put("content", content)
            .put("sourcePath", f.path)
        // When trimming changed the title, the untrimmed name is sent as an alias.
        if (title != rawTitle) item.put("aliases", JSONArray(listOf(rawTitle)))
        batch.put(item); bytes += size
    }
    // The final flush sends the remainder.
    flush()
    return ImportResult(created, updated, skipped)
}

/**
 * 移动端批量导入：通过系统文件夹选择器选取目录，扫描其中的 .md 文件并分批导入到知识库。
 */
@Composable
fun KnowledgeImportMobile(baseId: String, baseName: String, onClose: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val resolver = ctx.contentResolver
    val scope = rememberCoroutineScope()
    // null means nothing has been scanned yet; an empty scan also shows the picker button.
    var files by remember { mutableStateOf<List<ImportFile>?>(null) }
    // Keyed by top-level folder name and shared by the row list, the bulk dropdown and
    // importFiles.
    var categories by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // busy blocks dismissal, cancel and both action buttons while a scan or an import runs.
    var busy by remember { mutableStateOf(false) }
    var stripPrefix by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<ImportResult?>(null) }

    // A null uri, when the user backs out of the picker, leaves all state unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Clears the previous message and result before a new scan starts.
            busy = true; message = null; result = null
            scope.launch {
                try {
                    val scanned = withContext(Dispatchers.IO) { scanImportFiles(resolver, uri) }
                    files = scanned
                    val map = linkedMapOf<String, String>()
                    // Only the first file seen in each folder triggers importCategory, in scan
                    // order; root-level files add no entry.
                    scanned.forEach { f -> val folder = f.path.substringBefore('/', ""); if (folder.isNotEmpty()) map.putIfAbsent(folder, importCategory(folder)) }
                    categories = map; message = "已扫描 ${scanned.size} 个文件"
                } catch (e: Exception) { message = e.message ?: "无法读取所选目录" }
                busy = false
            }
        }
    }

    // Taps outside the dialog close it only when it is idle.
    Dialog(onDismissRequest = { if (!busy) onClose() }) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            Column(
                Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("批量导入 · $baseName", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MelvaNiaTheme.textPrimary)
                Text("选择手机上的文件夹（含子目录），全部 .md 文件批量进入该知识库；可在渲染层条目里随时编辑。",
                    fontSize = 11.5.sp, color = MelvaNiaTheme.textMuted)
                // The message is shown in amber unless a result is present.
                message?.let { Text(it, fontSize = 12.sp, color = if (result != null) MelvaNiaTheme.textSecondary else MelvaNiaTheme.amber) }
                // Once a result exists it replaces the picker and the list; the run branch covers
                // the case with no result.
                result?.let { r ->
                    Text("新增 ${r.created} 条 · 更新 ${r.updated} 条" + (if (r.skipped > 0) " · 跳过 ${r.skipped} 个" else ""),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.emerald)
                    Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary),
                        shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) { Text("完成并刷新列表") }
                } ?: run {
                    // An empty scan also lands here, so the user can pick another folder.
                    if (files.isNullOrEmpty()) {
                        Button(onClick = { picker.launch(null) }, enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary),
                            shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                            Text(if (busy) "扫描中…" else "选择文件夹…")
                        }
                    } else {
                        Text("共 ${files!!.size} 个 .md 文件，按目录建议归类（可全部/逐个改，无法判断为「方法论」）：",
                            fontSize = 12.sp, color = MelvaNiaTheme.textSecondary)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = stripPrefix, onCheckedChange = { stripPrefix = it })
                            Text("精简无意义标题前缀（推荐，栏目01-02-、第01节、（01））",
                                fontSize = 11.5.sp, color = MelvaNiaTheme.textMuted)
                        }
                        // State remembered inside this branch is discarded when the branch leaves
                        // composition, so batchCat resets to "topic" after a rescan.
                        var batchCat by remember { mutableStateOf(importCategories.first()) }
                        var batchOpen by remember { mutableStateOf(false) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ChannelChip("⏎ 全部改为", false) { batchOpen = true }
                            ChannelChip(batchCat, false) { batchOpen = true }
                        }
                        // Choosing a category overwrites every folder's category with it.
                        DropdownMenu(expanded = batchOpen, onDismissRequest = { batchOpen = false }) {
                            importCategories.forEach { c ->
                                DropdownMenuItem(text = { Text(c) }, onClick = {
                                    batchOpen = false; batchCat = c
                                    categories = categories.mapValues { c }
                                })
                            }
                        }
                        Column(Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                            // Rows are grouped by top-level folder; the ↻ button restores that
                            // folder's keyword guess, which changes every file in that folder.
                            files!!.groupBy { it.path.substringBefore('/', "") }.forEach { (folder, list) ->
                                list.forEach { f ->
                                    val raw = f.path.substringAfterLast('/').dropLast(3)
                                    // The preview uses the same trimming as importFiles, so the
                                    // shown titles match what will be sent.
                                    val shown = if (stripPrefix) cleanImportTitle(raw) else raw
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(shown.ifBlank { raw }, fontSize = 12.sp, color = MelvaNiaTheme.textPrimary,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                        Spacer(Modifier.width(4.dp))
                                        TextButton(onClick = { importCategory(folder).let { categories = categories + (folder to it) } }) { Text("↻", fontSize = 12.sp) }
                                        ChannelChip(categories[folder] ?: "method", false) { batchOpen = true }
                                    }
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                            // Resets the scan state so the picker button shows again; busy is left
                            // as it is.
                            TextButton(onClick = { files = null; categories = emptyMap(); message = null; result = null }) { Text("重选", fontSize = 12.sp, color = MelvaNiaTheme.textMuted) }
                            TextButton(onClick = onClose, enabled = !busy) { Text("取消", fontSize = 12.sp, color = MelvaNiaTheme.textMuted) }
                            Spacer(Modifier.weight(1f))
                            Button(onClick = {
                                scope.launch {
                                    busy = true
                                    try {
                                        // Uses files, categories and stripPrefix as they stand at
                                        // the time of the click.
                                        val res = withContext(Dispatchers.IO) { importFiles(resolver, baseId, files!!, categories, stripPrefix) }
                                        result = res
                                    } catch (e: Exception) { message = e.message ?: "导入失败" }
                                    busy = false
                                }
                            }, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primary), shape = RoundedCornerShape(8.dp)) {
                                Text(if (busy) "导入中…" else "确认导入 ${files!!.size} 个")
                            }
                        }
                    }
                }
            }
        }
    }
}
