/*
 * Renders the mobile controls for a structure and emotion study of a reference book. The user
 * picks a contiguous range of sections from the `selection` JSON, can preview its source text,
 * sets form, genre and purpose, and hands a StructureStudy job to DispatchPanel. Commands leave
 * through `send` as JSON with an "action" field, and their effects return as new `selection`,
 * `result`, `resultAnnotationId` and `savedAs` arguments. When the job reports DONE,
 * StructureStudyResult shows the mechanisms, loads the user's own reference bases, and saves the
 * study into one of them.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun StructureStudyControls(
    wsId: String,
    wsName: String,
    selection: JSONObject,
    result: JSONObject?,
    resultAnnotationId: String?,
    savedAs: String?,
    ready: Boolean,
    send: (JSONObject) -> Unit,
    openAnnotation: (String) -> Unit,
) {
    val id = selection.optString("id")
    val title = selection.optString("title")
    val sectionArray = selection.optJSONArray("sections")
    // Rebuilt only when a new selection object arrives; a missing "sections" array gives an empty
    // list, and entries that are not objects are dropped.
    val sections = remember(selection) {
        (0 until (sectionArray?.length() ?: 0)).mapNotNull { sectionArray?.optJSONObject(it) }
    }
    // Keyed on the book id, so every input resets when another book is selected; the end defaults
    // to min(3, count), e.g. 10 sections give "3" and 2 sections give "2".
    var fromText by remember(id) { mutableStateOf("1") }
    var toText by remember(id) { mutableStateOf(minOf(3, sections.size).toString()) }
    var form by remember(id) { mutableStateOf("long") }
    var genre by remember(id) { mutableStateOf("") }
    var purpose by remember(id) { mutableStateOf("") }
    var showSource by remember(id) { mutableStateOf(false) }
    // Empty or unparsable text becomes 0, which validRange rejects because the start must be at
    // least 1.
    val from = fromText.toIntOrNull() ?: 0
    val to = toText.toIntOrNull() ?: 0
    // Matches on each section's "idx" value, not its list position, so a gap in idx numbering
    // shows up as a count mismatch below.
    val selected = sections.filter { from <= it.optInt("idx") && it.optInt("idx") <= to }
    val chars = selected.sumOf { it.optInt("chars") }
    // The range must be fully present: from 2 to 4 needs 3 selected sections, so if idx 3 is
    // missing only 2 match and the range is invalid. It must also stay within 20 sections and
    // 45,000 characters.
    val validRange = from >= 1 && to >= from &&
        selected.size == (to - from + 1) && selected.size <= 20 && chars <= 45_000
    HorizontalDivider()
    Text("结构与情绪研究 · $title", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp,
        fontWeight = FontWeight.Bold)
    Text("先选参考范围，再请助手研究。原书观察和可迁移机制分开，保存为个人参考知识。",
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    // Returns after the heading, so no range inputs or dispatch panel are drawn for a book without
    // sections.
    if (sections.isEmpty()) {
        Text("参考书没有可研究的文本。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only digits are kept, capped at six, so the value always parses without overflowing Int.
        OutlinedTextField(fromText, { fromText = it.filter(Char::isDigit).take(6) },
            label = { Text("起始段落") }, modifier = Modifier.weight(1f), singleLine = true)
        OutlinedTextField(toText, { toText = it.filter(Char::isDigit).take(6) },
            label = { Text("结束段落") }, modifier = Modifier.weight(1f), singleLine = true)
    }
    Text(
        "共 ${sections.size} 段；已选 ${selected.size} 段、$chars 字符。" +
            "一次最多 20 段、45000 字符。",
        color = if (validRange) MelvaNiaTheme.textSecondary else MelvaNiaTheme.amber,
        fontSize = 12.sp,
    )
    selected.forEach {
        Text(
            "${it.optInt("idx")} · ${it.optString("title")} · ${it.optInt("chars")} 字符",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 11.sp,
        )
    }
    // Asks the other side to write the range into the workspace; showSource is set at once, but
    // text appears only when a matching preview arrives in `selection`.
    TextButton(onClick = {
        send(JSONObject().put("action", "inspect").put("id", id).put("from", from).put("to", to))
        showSource = true
    }, enabled = ready && validRange) { Text("显示原文范围", fontSize = 12.sp) }
    Text("读取原文会把所选范围写入当前空间，供手机预览。", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
    val preview = selection.optJSONArray("preview")
    // A stale preview is hidden: with a preview for 1..3 and the range changed to 2..4, the first
    // idx 1 differs from 2, so nothing is shown until a fresh inspect.
    if (showSource && preview != null && preview.length() == selected.size &&
        preview.optJSONObject(0)?.optInt("idx") == from &&
        preview.optJSONObject(preview.length() - 1)?.optInt("idx") == to) {
        TextButton(onClick = { showSource = false }) { Text("收起原文", fontSize = 12.sp) }
        for (i in 0 until preview.length()) {
            val section = preview.optJSONObject(i) ?: continue
            Text(section.optString("title"), color = MelvaNiaTheme.textPrimary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            Text(section.optString("text"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
    }
    Text("参考书文体", color = MelvaNiaTheme.textPrimary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // These value strings, not the labels, are what the job receives as `form`.
        for ((value, label) in listOf(
            "long" to "长篇", "short" to "短篇", "drama" to "短剧 / 漫剧",
        )) FilterChip(form == value, { form = value }, { Text(label, fontSize = 11.sp) })
    }
    // Genre is capped at 80 characters and purpose at 800; both are trimmed only when the job is
    // built.
    OutlinedTextField(genre, { genre = it.take(80) }, label = { Text("参考类型 / 风格") },
        modifier = Modifier.fillMaxWidth(), singleLine = true)
    OutlinedTextField(purpose, { purpose = it.take(800) }, label = { Text("迁移方向（可选）") },
        modifier = Modifier.fillMaxWidth(), minLines = 2)
    // The job key combines workspace id, job kind and book id.
    DispatchPanel(
        wsId = wsId,
        jobKey = "$wsId:STRUCTURE_STUDY:$id",
        kind = WritingJobKind.STRUCTURE_STUDY,
        bookTitle = wsName,
        jobTitle = "研究《$title》的结构与情绪",
        enabled = ready && validRange,
        disabledHint = when {
            // A bad range is reported ahead of the not-ready state.
            !validRange -> "请选择存在且未超出预算的段落范围"
            !ready -> "等待参考书架操作完成"
            else -> null
        },
        buttonLabel = "交给助手研究",
        // Older desktop clients cannot run this job; they only get a request to update.
        buildPrompt = {
            "此任务需要新版电脑端。请不要修改任何文件，只回复：请更新电脑端后重新发起结构与情绪研究。"
        },
        buildJob = {
            WritingJobSpec.StructureStudy(id, from, to, form, genre.trim(), purpose.trim())
        },
        openAnnotation = openAnnotation,
    ) { view ->
        val studyId = view.annotationId
        val status = view.status
        // The review button needs both a finished job and an annotation id; "study-review" asks
        // for that annotation's result to be loaded.
        if (status?.phase == JobPhase.DONE && studyId != null) {
            TextButton(onClick = {
                send(JSONObject().put("action", "study-review")
                    .put("annotationId", studyId))
            }, enabled = ready) { Text("打开研究结果", fontSize = 12.sp) }
            // The inline result is drawn only when the loaded result belongs to this job's
            // annotation, so another study's result is never shown here.
            if (studyId == resultAnnotationId && result != null) {
                StructureStudyResult(result, savedAs, ready, studyId, send)
            }
        }
    }
}

@Composable
private fun StructureStudyResult(
    result: JSONObject, savedAs: String?, ready: Boolean,
    annotationId: String, send: (JSONObject) -> Unit,
) {
    // Scope tied to this composable, used for the create-base coroutine in the dialog.
    val scope = rememberCoroutineScope()
    // Without a "research" object nothing of the result section is drawn.
    val research = result.optJSONObject("research") ?: return
    // All picker and dialog state is keyed on the annotation, so it resets when another result is
    // shown.
    val bases = remember(annotationId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val baseId = remember(annotationId) { mutableStateOf("") }
    val loadError = remember(annotationId) { mutableStateOf<String?>(null) }
    val creating = remember(annotationId) { mutableStateOf(false) }
    val showCreate = remember(annotationId) { mutableStateOf(false) }
    val baseName = remember(annotationId) { mutableStateOf("素材工坊 · 结构研究") }
    val showFullResult = remember(annotationId) { mutableStateOf(false) }
    // Fetches bases on the IO dispatcher and keeps only the user's own "reference" bases. The
    // current choice survives if still listed, otherwise the first base (or an empty id) is
    // chosen. Failures become a visible message instead of propagating.
    suspend fun load() {
        try {
            val response = withContext(Dispatchers.IO) { Api.knowledgeBases() }
            bases.value = (0 until response.length()).mapNotNull { response.optJSONObject(it) }.filter {
                it.optBoolean("isOwn") && it.optString("kind") == "reference"
            }
            if (bases.value.none { it.optString("id") == baseId.value }) {
                baseId.value = bases.value.firstOrNull()?.optString("id").orEmpty()
            }
            loadError.value = null
        } catch (e: Exception) {
            loadError.value = "读取参考库失败：${friendlyError(e)}"
        }
    }
    // Loads the base list once per annotation.
    LaunchedEffect(annotationId) {
        load()
    }
    Text("短证据已与所选原文核对；分析判断和适用范围仍需作者复核。",
        color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    // Non-object entries are skipped; missing fields leave the text after a label empty.
    research.optJSONArray("mechanisms")?.also { mechanisms ->
        for (i in 0 until mechanisms.length()) {
            val item = mechanisms.optJSONObject(i) ?: continue
            Text(item.optString("name"), color = MelvaNiaTheme.textPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
            Text(listOf(
                "原理：${item.optString("principle")}",
                "前提：${item.optString("prerequisites")}",
                "不适用：${item.optString("limits")}",
                "失败用法：${item.optString("failureModes")}",
                "原创重设计：${item.optString("redesign")}",
            ).joinToString("\n"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
    }
    TextButton(onClick = { showFullResult.value = !showFullResult.value }) {
        Text(if (showFullResult.value) "收起完整研究" else "查看原书观察、证据与完整研究")
    }
    if (showFullResult.value) {
        // Pretty-prints the whole research object with an indent of 2.
        Text(research.toString(2), color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
    }
    loadError.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        var expanded by remember(annotationId) { mutableStateOf(false) }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                // Falls back to a placeholder when baseId matches no loaded base, including the
                // empty id.
                Text(bases.value.firstOrNull { it.optString("id") == baseId.value }
                    ?.optString("name") ?: "选择个人参考库",
                    maxLines = 1)
            }
            DropdownMenu(expanded, { expanded = false }) {
                bases.value.forEach { base ->
                    DropdownMenuItem({ Text(base.optString("name")) }, {
                        baseId.value = base.optString("id"); expanded = false
                    })
                }
            }
        }
        TextButton(onClick = { showCreate.value = true }) { Text("新建库", fontSize = 12.sp) }
    }
    // resultHash reads as 0 when absent. The button stays disabled until a base is chosen and once
    // savedAs is set.
    Button(onClick = {
        send(JSONObject().put("action", "study-save")
            .put("annotationId", annotationId)
            .put("baseId", baseId.value)
            .put("resultHash", result.optLong("resultHash")))
    }, enabled = ready && baseId.value.isNotBlank() && savedAs == null) { Text("保存研究") }
    savedAs?.let { Text("已保存：$it", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
    // Confirming stays disabled while `creating` is true, which prevents a second create request
    // for the same click.
    if (showCreate.value) AlertDialog(
        onDismissRequest = { showCreate.value = false },
        confirmButton = {
            TextButton(onClick = {
                creating.value = true
                scope.launch {
                    // Covers the create call and the steps after it; load() catches its own
                    // errors, so a failed reload still lets the new base be selected.
                    runCatching {
                        val base = withContext(Dispatchers.IO) {
                            Api.createKnowledgeBase(baseName.value.trim())
                        }
                        load()
                        // If the reloaded list lacks the new base, e.g. because load() failed, it
                        // is appended so the picker can show its name.
                        if (bases.value.none { it.optString("id") == base.optString("id") }) bases.value = bases.value + base
                        baseId.value = base.optString("id")
                        showCreate.value = false
                    }.onFailure { loadError.value = "新建参考库失败：${friendlyError(it)}" }
                    // Reset after success or failure so the create button becomes usable again.
                    creating.value = false
                }
            }, enabled = baseName.value.isNotBlank() && !creating.value) { Text("新建") }
        },
        dismissButton = { TextButton(onClick = { showCreate.value = false }) { Text("取消") } },
        title = { Text("新建参考库") },
        text = {
            OutlinedTextField(baseName.value, { baseName.value = it.take(120) },
                label = { Text("库名称") }, singleLine = true)
        },
    )
}
