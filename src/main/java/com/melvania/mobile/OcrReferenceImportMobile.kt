/*
 * Imports chosen OCR texts into one of the user's reference knowledge bases, as entries of a
 * chosen category. The dialog composable loads the user's own enabled reference bases and pages of
 * OCR texts into Compose state. The user picks a base, a category and some texts. Tapping add runs
 * importOcrReferences on the IO dispatcher, which reads each text, splits it into byte-limited
 * parts, uploads them in batches, removes part entries that a new split no longer produces, and
 * marks the texts as used. The shared busy flag blocks dismissal and most buttons while any
 * request is in flight.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Categories offered in the category menu; the chosen one is sent unchanged as each entry's
 * "category", and the dialog starts on "material".
 */
private val ocrCategories = listOf(
    "material", "case", "method", "world", "character", "outline", "hook", "scene", "dialogue", "prose", "glossary"
)

/**
 * Blocking: makes several network calls in sequence, so callers run it off the main thread, as the
 * dialog does with Dispatchers.IO. It returns created and updated counts from the server, the
 * number of parts sent and how many texts could not be marked as used.
 */
internal fun importOcrReferences(
    baseId: String,
    workspaceId: String?,
    ids: Set<String>,
    category: String,
): OcrImportResult {
    // Every text is read before anything is written, so one unreadable id aborts the import with
    // nothing uploaded or deleted.
    val records = ids.map { id ->
        Api.getOcrText(id).optJSONObject("text")
            ?: throw IllegalStateException("未能读取 OCR 文本")
    }
    val chunks = records.flatMap { record ->
        val sourceId = record.optString("id")
        // A blank source name falls back to a label built from the first 8 characters of the id.
        val sourceName = record.optString("sourceName").ifBlank { "OCR 文本 ${sourceId.take(8)}" }
        val content = record.optString("textContent")
        // Splitting works on UTF-8 bytes, not characters. A 1,000,000-byte text gives parts ending
        // at 491520, 983040 and 1000000, so three parts, provided no cut falls inside a character.
        // Empty content gives no parts, so that text adds no entries.
        val bytes = content.toByteArray(Charsets.UTF_8)
        val parts = ArrayList<String>()
        var offset = 0
        while (offset < bytes.size) {
            // Parts of at most 480 KiB; step back so a part never ends inside a multi-byte UTF-8 sequence.
            var end = minOf(491520 + offset, bytes.size)
            // A continuation byte has the bit pattern 10xxxxxx. Stepping back onto the lead byte
            // moves the whole character into the next part.
            while (end < bytes.size && bytes[end].toInt() and 0xC0 == 0x80) end--
            parts.add(String(bytes, offset, end - offset, Charsets.UTF_8))
            offset = end
        }
        parts.mapIndexed { index, part ->
            val suffix = if (parts.size > 1) "（${index + 1}/${parts.size}）" else ""
            JSONObject()
                .put("title", sourceName.take(256 - suffix.length) + suffix)
                .put("category", category)
                .put("content", part)
                .put("sourcePath", "ocr:$sourceId" + if (index == 0) "" else ":part-${index + 1}")
                .put("tags", JSONArray(listOf("ocr")))
        }
    }
    // Thrown when ids is empty or every selected text is empty, before any write.
    if (chunks.isEmpty()) throw IllegalStateException("所选文本没有内容")
    val existing = Api.knowledgeEntries(baseId, true)
    val expectedPaths = chunks.mapTo(HashSet()) { it.optString("sourcePath") }
    // Stale entries are part entries from an earlier import of the same texts that the new split
    // no longer yields. If a text had 3 parts before and has 2 now, "ocr:<id>:part-3" is stale.
    // Plain "ocr:<id>" paths never match the regex, so they are never deleted here.
    val stale = (0 until existing.length()).mapNotNull { existing.optJSONObject(it) }.filter { entry ->
        val path = entry.optString("sourcePath")
        val match = Regex("""^ocr:([^:]+):part-\d+$""").matchEntire(path)
        match != null && match.groupValues[1] in ids && path !in expectedPaths
    }
    var batch = JSONArray()
    var batchBytes = 0
    var created = 0
    var updated = 0
    // Local helper that closes over the batch variables. It sends the pending batch, adds the
    // server's counts, then starts a fresh batch.
    fun flush() {
        if (batch.length() == 0) return
        val result = Api.importKnowledgeEntries(baseId, batch)
        created += result.optInt("created")
        updated += result.optInt("updated")
        batch = JSONArray()
        batchBytes = 0
    }
    for (entry in chunks) {
        val bytes = entry.optString("content").toByteArray(Charsets.UTF_8).size
        // Send at most 50 entries or 3 MiB of content per request.
        if (batch.length() >= 50 || batchBytes + bytes > 3145728) flush()
        batch.put(entry)
        batchBytes += bytes
    }
    // Sends whatever is left after the loop.
    flush()
    // Deletes run only after every upload has succeeded. A failed upload therefore leaves the old
    // parts in place instead of removing them before their replacements exist.
    stale.forEach { Api.deleteKnowledgeEntry(it.optString("id")) }
    // Marking failures are counted rather than thrown, so the import still counts as done and the
    // count goes back in the result.
    val recordFailures = ids.count {
        runCatching { Api.markOcrTextUsed(it, workspaceId, null, "（存入知识库）") }.isFailure
    }
    return OcrImportResult(created, updated, chunks.size, recordFailures)
}

/**
 * Modal dialog for choosing texts and a target base. It reports the import result's message
 * through onDone and then closes itself; onDismiss also handles cancel and outside taps while
 * idle.
 */
@Composable
fun OcrReferenceImportMobile(
    workspaceId: String?,
    initialBaseId: String? = null,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var bases by remember { mutableStateOf(listOf<JSONObject>()) }
    // An empty baseId means no base is chosen, which keeps the add button disabled.
    var baseId by remember { mutableStateOf(initialBaseId.orEmpty()) }
    var items by remember { mutableStateOf(listOf<OcrTextRow>()) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var page by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var category by remember { mutableStateOf("material") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var baseMenu by remember { mutableStateOf(false) }
    var categoryMenu by remember { mutableStateOf(false) }
    // Keeps only the user's own enabled bases of kind "reference". It selects the preferred id if
    // it is still listed, otherwise the first base, otherwise empty. The default preferred value
    // is the current baseId, read at call time.
    fun loadBases(preferred: String? = baseId) {
        scope.launch {
            try {
                val list = withContext(Dispatchers.IO) { Api.knowledgeBases() }
                bases = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                    .filter { it.optBoolean("isOwn") && it.optString("kind") == "reference" && it.optBoolean("enabled") }
                baseId = bases.firstOrNull { it.optString("id") == preferred }?.optString("id")
                    ?: bases.firstOrNull()?.optString("id").orEmpty()
            } catch (e: Exception) { error = "读取参考库失败：${friendlyError(e)}" }
        }
    }
    // Page 1 replaces the list; later pages are appended and de-duplicated by id. If the response
    // has no "total", the list size is used, which hides the load-more button.
    fun load(next: Int) {
        busy = true
        error = null
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { Api.ocrTextsPage(limit = 30, page = next) }
                val entries = result.optJSONArray("items") ?: JSONArray()
                val fetched = (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }
                    .map(::OcrTextRow)
                items = if (next == 1) fetched else (items + fetched).distinctBy { it.id }
                total = result.optInt("total", items.size)
                page = next
            } catch (e: Exception) { error = "读取 OCR 文本失败：${friendlyError(e)}" }
            busy = false
        }
    }
    // Runs once, when the dialog enters composition.
    LaunchedEffect(Unit) {
        loadBases()
        load(1)
    }
    // Dismissal is ignored while a request is running.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MelvaNiaTheme.surfaceDark,
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("添加到参考库", color = MelvaNiaTheme.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Text("参考库", color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            if (bases.isEmpty()) Text("暂无参考库", color = MelvaNiaTheme.textMuted)
            else GhostButton(
                bases.firstOrNull { it.optString("id") == baseId }?.optString("name")?.ifBlank { "默认参考库" } ?: "选择参考库",
                { baseMenu = true },
                Modifier.fillMaxWidth(),
            )
            DropdownMenu(baseMenu, { baseMenu = false }) {
                bases.forEach { base -> DropdownMenuItem(text = { Text(base.optString("name").ifBlank { "默认参考库" }) }, onClick = { baseId = base.optString("id"); baseMenu = false }) }
            }
            TextButton({ creating = true }) { Text("新建参考库") }
            Spacer(Modifier.height(10.dp))
            Text("入库分类", color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.labelMedium)
            GhostButton(knowledgeCategoryLabel(category), { categoryMenu = true }, Modifier.fillMaxWidth())
            DropdownMenu(categoryMenu, { categoryMenu = false }) { ocrCategories.forEach { item -> DropdownMenuItem(text = { Text(knowledgeCategoryLabel(item)) }, onClick = { category = item; categoryMenu = false }) } }
            Spacer(Modifier.height(12.dp))
            Text("选择 OCR 文本", color = MelvaNiaTheme.textPrimary)
            if (error != null) Text(error.orEmpty(), color = MelvaNiaTheme.rose, style = MaterialTheme.typography.bodySmall)
            // The spinner shows only during a load with nothing listed yet; once items exist,
            // later page loads show in the load-more button text instead.
            if (busy && items.isEmpty()) Row(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MelvaNiaTheme.primary) }
            else if (!busy && items.isEmpty()) Text("暂无 OCR 文本", color = MelvaNiaTheme.textMuted)
            items.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(enabled = !busy) { selected = if (item.id in selected) selected - item.id else selected + item.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = item.id in selected, onCheckedChange = { checked -> selected = if (checked) selected + item.id else selected - item.id })
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.sourceName.ifBlank { "OCR 文本" }, color = MelvaNiaTheme.textPrimary, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                        Text(item.textContent.replace("\n", " "), color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        Text("${item.charCount} 字 · ${item.consumedByName?.let { "已存入 $it" } ?: "未存入知识库"}", color = MelvaNiaTheme.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
            }
            // Shown while fewer items are loaded than the server's total; it requests the page
            // after the last one loaded.
            if (items.size < total) TextButton({ load(page + 1) }, enabled = !busy) { Text(if (busy) "加载中…" else "加载更多（${items.size}/$total）") }
            Spacer(Modifier.height(10.dp))
            Row {
                Spacer(Modifier.weight(1f))
                TextButton(onDismiss, enabled = !busy) { Text("取消") }
                // The button is disabled while busy, with no base chosen, or with nothing
                // selected. On success the dialog reports the result and closes; on failure it
                // stays open and shows the error.
                PrimaryButton(if (busy) "添加中…" else "添加", {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val result = withContext(Dispatchers.IO) { importOcrReferences(baseId, workspaceId, selected, category) }
                            onDone(result.message)
                            onDismiss()
                        } catch (e: Exception) { error = "添加失败：${friendlyError(e)}" } finally { busy = false }
                    }
                }, busy || baseId.isBlank() || selected.isEmpty())
            }
            }
        }
    }
    // Names are capped at 128 characters. After creation, the base list is reloaded with the new
    // id preferred, so the new base becomes the selection if it passes the filter.
    if (creating) AlertDialog(
        onDismissRequest = { if (!busy) creating = false },
        title = { Text("新建参考库") },
        text = { OutlinedTextField(newName, { newName = it.take(128) }, singleLine = true, label = { Text("名称") }) },
        confirmButton = { TextButton({
            busy = true
            scope.launch { try {
                val base = withContext(Dispatchers.IO) { Api.createKnowledgeBase(newName) }
                creating = false
                loadBases(base.optString("id"))
            } catch (e: Exception) { error = "创建参考库失败：${friendlyError(e)}" } finally { busy = false } }
        }, enabled = !busy && newName.isNotBlank()) { Text("创建") } },
        dismissButton = { TextButton({ creating = false }, enabled = !busy) { Text("取消") } },
    )
}
