/*
 * Shows the reference shelf a desktop agent writes for one annotation and turns each user action
 * into a shelf reply. The shelf file is read only while the job is in the WAITING phase, and again
 * whenever the phase or reply changes. Every action goes through send, which allows one request at
 * a time and refreshes the view after success. The study-kind chips hand the chosen book and shelf
 * fields to one of three study panels. A book imported from the phone is remembered before its
 * reply is sent, so it stays offered for retry until a reply succeeds.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 电脑端为这条批注写下的书架清单：{"books":[{"id","title","chars","sections","preview"}]}，研究时另有
 * 顶层的 "sample"、"prompt"、"result"、"resultAnnotationId"、"savedAs"、"suggestions"、"evidence"。
 */
internal fun referenceShelfPath(annId: String) = "写作任务/参考书架-手机-$annId.json"

/**
 * 参考书架的操作区：电脑端等待回复时读它写下的书架清单，可移出书、把本空间的文本文件或目录
 * 加入书架、从手机导入 TXT/MD；每个操作以【参考书架】回复交回电脑端执行。
 */
@Composable
internal fun ReferenceShelfControls(wsId: String, wsName: String, view: DispatchView, openAnnotation: (String) -> Unit) {
    // Nothing is drawn for a job without an annotation id.
    val annId = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // Only while waiting is the shelf read and are the send buttons enabled; "研究" and the kind
    // chips stay usable.
    val waiting = view.status?.phase == JobPhase.WAITING
    // Shelf, error and busy reset when the annotation changes; the file browser's path, search and
    // results reset only when the workspace changes.
    var shelf by remember(annId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(annId) { mutableStateOf<String?>(null) }
    var busy by remember(annId) { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }
    // 正在研究的参考书和研究种类
    var studyBook by remember(annId) { mutableStateOf<String?>(null) }
    var study by remember(annId) { mutableStateOf<WritingJobKind?>(null) }
    var browsing by remember { mutableStateOf(false) }
    var path by remember(wsId) { mutableStateOf("") }
    val search = remember(wsId) { mutableStateOf("") }
    var children by remember(wsId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // 上传好、还没交给书架的参考书（回复失败时留着重试）
    var pending by remember(wsId) { mutableStateOf(Api.pendingReferenceImport(wsId)) }

    // Returns early when not waiting without clearing shelf, so a shelf read earlier stays shown
    // with its buttons disabled.
    LaunchedEffect(annId, view.status?.phase, view.status?.reply) {
        if (!waiting) return@LaunchedEffect
        try {
            // A null read means the file does not exist yet and shows a retry hint; text that is
            // not valid JSON throws and is reported as a read failure.
            shelf = readWorkspaceText(wsId, referenceShelfPath(annId))?.let(::JSONObject)
            error = if (shelf == null) "还没有读到书架清单，请稍后重新读取。" else null
        } catch (e: Exception) {
            error = "读取书架失败：${friendlyError(e)}"
        }
    }
    // LaunchedEffect cancels the previous run when a key changes, so with the 300 ms delay for
    // non-blank queries, typing only loads after a pause.
    LaunchedEffect(browsing, path, search.value) {
        if (!browsing) return@LaunchedEffect
        if (search.value.isNotBlank()) delay(300)
        children = try {
            // Entries that are not JSON objects are skipped.
            val list = loadReferenceChildren(wsId, path, search)
            (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        } catch (e: Exception) {
            // On failure the error is shown and the list emptied.
            error = "读取空间文件失败：${friendlyError(e)}"; emptyList()
        }
    }

    fun send(action: JSONObject, done: () -> Unit = {}) {
        // Taps while a reply is in flight are dropped. done and refresh run only after success,
        // and busy is cleared either way.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                io { replyReferenceShelf(annId, action) }
                done()
                view.refresh()
            } catch (e: Exception) {
                error = "发送失败：${friendlyError(e)}"
            }
            busy = false
        }
    }
    // The book is copied through its string form, so adding "action" leaves the pending object
    // untouched. On success the remembered import is forgotten.
    fun sendImport(book: JSONObject) = send(JSONObject(book.toString()).put("action", "import")) {
        Api.rememberReferenceImport(wsId, null)
        pending = null
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
        shelf?.let { data ->
            val books = data.optJSONArray("books")
            Text("书架上的参考书", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            // A missing books array and an empty one both show the empty-shelf line.
            if (books == null || books.length() == 0) Text("书架还是空的。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
            for (i in 0 until (books?.length() ?: 0)) {
                // The loop runs zero times when books is null, so books!! is reached only with an
                // array; non-object entries are skipped.
                val book = books!!.optJSONObject(i) ?: continue
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("《${book.optString("title")}》· ${book.optInt("chars")} 字", Modifier.weight(1f),
                        color = MelvaNiaTheme.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { send(JSONObject().put("action", "remove").put("id", book.optString("id"))) },
                        enabled = waiting && !busy) { Text("移出", fontSize = 12.sp) }
                    // Picking a book for study does not send anything and is allowed outside the
                    // waiting phase.
                    TextButton(onClick = { studyBook = book.optString("id") }) { Text("研究", fontSize = 12.sp) }
                }
            }
            // The studied book is looked up by id on every composition; if a re-read shelf no
            // longer lists it, the study controls disappear.
            val book = books.objects().firstOrNull { it.optString("id") == studyBook }
            if (book != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (kind in listOf(WritingJobKind.STYLE_STUDY, WritingJobKind.STRUCTURE_STUDY, WritingJobKind.PERSONA_STUDY))
                        FilterChip(study == kind, { study = kind }, { Text(kind.label, fontSize = 11.sp) })
                }
                // Each study panel gets one ready flag and may call send only through the lambda,
                // so it shares the busy guard.
                val ready = waiting && !busy
                val result = data.optJSONObject("result")
                // Absent and empty strings both become null here.
                val resultAnnotationId = data.optString("resultAnnotationId").ifEmpty { null }
                val savedAs = data.optString("savedAs").ifEmpty { null }
                // Nothing shows until a kind is chosen; the chosen kind is kept when another book
                // is picked, since it resets only with the annotation.
                when (study) {
                    WritingJobKind.STYLE_STUDY -> StyleStudyControls(wsId, wsName, annId, book, data.optJSONObject("sample"),
                        data.optJSONObject("prompt"), result, resultAnnotationId, savedAs, ready, { send(it) }, openAnnotation)
                    WritingJobKind.STRUCTURE_STUDY -> StructureStudyControls(wsId, wsName, book, result, resultAnnotationId,
                        savedAs, ready, { send(it) }, openAnnotation)
                    WritingJobKind.PERSONA_STUDY -> PersonaStudyControls(wsId, wsName, book, data.optJSONArray("suggestions").objects(),
                        data.optJSONObject("evidence"), result, resultAnnotationId, savedAs, ready, { send(it) }, openAnnotation)
                    else -> {}
                }
            }
        }
        // The pending import is offered even when no shelf has been read yet.
        pending?.let { book ->
            Text("《${book.optString("title")}》已上传，还没加入书架。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            TextButton(onClick = { sendImport(book) }, enabled = waiting && !busy) { Text("加入书架") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = { importing = true }, enabled = waiting && !busy) { Text("从手机导入参考书", fontSize = 12.sp) }
            TextButton(onClick = { browsing = !browsing }, enabled = waiting && !busy) { Text("加入「$wsName」的文件", fontSize = 12.sp) }
            // This only sends a refresh reply; the shelf file is read again by the effect above,
            // once the job's phase or reply changes.
            TextButton(onClick = { send(JSONObject().put("action", "refresh")) }, enabled = waiting && !busy) { Text("重新读取", fontSize = 12.sp) }
        }
        if (browsing) {
            OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("搜索文件") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(path.ifEmpty { "空间根目录" }, Modifier.weight(1f), color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                // Going up drops the last segment: "a/b/c" becomes "a/b", and "a" becomes the root
                // "".
                if (path.isNotEmpty()) TextButton(onClick = { path = path.substringBeforeLast('/', "") }) { Text("上一级", fontSize = 12.sp) }
            }
            for (node in children) {
                val dir = node.optString("type") == "dir"
                // The node's own path is used when present; otherwise the current path and name
                // are joined, e.g. path "notes" and name "x.md" give "notes/x.md".
                val nodePath = node.optString("path").ifEmpty { if (path.isEmpty()) node.optString("name") else "$path/${node.optString("name")}" }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only directories respond to taps; opening one changes path, which reruns the
                    // loading effect.
                    Text((if (dir) "📁 " else "") + node.optString("name"),
                        Modifier.weight(1f).clickable(enabled = dir) { path = nodePath }.padding(vertical = 6.dp),
                        color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Files and directories are both sent with their type, and the browser closes
                    // only after the reply succeeds.
                    TextButton(onClick = {
                        send(JSONObject().put("action", "add").put("path", nodePath).put("type", if (dir) "dir" else "file")) { browsing = false }
                    }, enabled = waiting && !busy) { Text("加入书架", fontSize = 12.sp) }
                }
            }
        }
    }

    // The book is remembered and marked pending before sending, so if the reply fails or is
    // dropped because another send is busy, its "加入书架" button remains.
    if (importing) ReferenceImportMobile(wsId, onClose = { importing = false }, onImported = { book ->
        // 先记下，回复失败时下次还能接着加入书架
        Api.rememberReferenceImport(wsId, book)
        pending = book
        importing = false
        sendImport(book)
    })
}
