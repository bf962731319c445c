/*
 * Runs a two-step flow for an opening writing plan. The first step is a dispatch panel that
 * generates a plan draft and reports a generation id; the second is a phone-only review panel
 * bound to that id. While the review job is waiting, the review controls read a JSON draft from
 * the workspace. They hold per-item check sets and editable copies in Compose state, and send the
 * chosen indices and edits back as an annotation reply. Indices listed under "done" in the draft
 * stay visible but cannot be toggled or sent again.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Editable copy of one hook row. The chapters `plant` and `due` are kept as strings so that an
 * empty field can mean "no chapter"; `planChapterValue` turns them into a number or JSON null on
 * send.
 */
private data class HookDraft(
    val title: String,
    val plant: String,
    val due: String,
    val question: String,
    val detail: String,
    val kind: String,
    val priority: Int,
)

/**
 * Editable copy of one thrill row. `level` is 1 to 3, set through chips and defaulting to 2 when
 * the draft lacks it. `kind` is free text that is checked only on send.
 */
private data class ThrillDraft(
    val chapter: String,
    val kind: String,
    val level: Int,
    val note: String,
)

/**
 * `generationId` is remembered inside the dialog content, so dismissing and reopening the dialog
 * starts again at the generation step.
 */
@Composable
fun HookPlanGenerateDialog(
    wsId: String,
    wsName: String,
    onDismiss: () -> Unit,
    openAnnotation: (String) -> Unit,
    onApplied: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            Column(
                modifier = Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 先生成计划草稿，拿到生成 id 后进入手机核对。
                var generationId by remember { mutableStateOf<String?>(null) }
                // Copying the delegated state into a local val lets the null check smart-cast
                // `current` for the review branch.
                val current = generationId
                if (current == null) {
                    // `onDone` stores the string the panel reports as the generation id, which
                    // switches this composition to the review branch.
                    DispatchPanel(
                        wsId,
                        "$wsId:HOOK_PLAN_GENERATE",
                        WritingJobKind.HOOK_PLAN_GENERATE,
                        wsName,
                        "生成开写计划",
                        true,
                        buttonLabel = "用 Skill 生成",
                        buildPrompt = { "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新生成开写计划。" },
                        buildJob = { WritingJobSpec.HookPlanGenerate },
                        openAnnotation = openAnnotation,
                        onFinished = { generationId = it },
                    )
                } else {
                    HookPlanReviewPanel(wsId, wsName, current, openAnnotation, onApplied)
                }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
    }
}

/**
 * Sets up a review `DispatchPanel` that runs only on the phone and does not start on its own. Its
 * key includes the generation id, so each generation gets a distinct panel key. Its content slot
 * renders `HookPlanReviewControls` with the panel's current view.
 */
@Composable
internal fun HookPlanReviewPanel(
    wsId: String,
    wsName: String,
    generationId: String,
    openAnnotation: (String) -> Unit,
    onApplied: () -> Unit,
) {
    // 旧版电脑端不认识核对任务时，只会收到这段提示。
    val prompt: suspend () -> String = remember {
        suspend { "此任务需要新版电脑端。请不要修改文件，只回复：请更新电脑端后重新确认开写计划。" }
    }
    // Keyed on `generationId`, so the lambda is rebuilt only when the id changes. It ignores its
    // String argument and always yields a `HookPlanReview` spec for this id.
    val specFor: (String) -> WritingJobSpec = remember(generationId) {
        { WritingJobSpec.HookPlanReview(generationId) }
    }
    // Drops the string the panel reports and just calls `onApplied`. Keying on `onApplied` picks
    // up a new callback if the caller passes one.
    val onDone: (String) -> Unit = remember(onApplied) { { onApplied() } }
    DispatchPanel(
        wsId,
        "$wsId:HOOK_PLAN_REVIEW:$generationId",
        WritingJobKind.HOOK_PLAN_REVIEW,
        wsName,
        "确认开写计划",
        true,
        buttonLabel = "读取草稿并核对",
        buildPrompt = prompt,
        buildJob = specFor,
        localTask = true,
        localTaskTitle = "在手机核对计划",
        localTaskDescription = "电脑按桌面规则整理草稿并写入勾选内容；占用一条批注，不调用助手。",
        openAnnotation = openAnnotation,
        onFinished = onDone,
    ) { view ->
        HookPlanReviewControls(wsId, view)
    }
}

/**
 * Skips entries that are not objects, so positions can shift: for `[obj, 5, obj]` the result has
 * two rows, and the second object lands at index 1.
 */
private fun JSONArray.rows(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Accepts a null array and returns an empty set for it; duplicate indices collapse, so `[2, 2, 0]`
 * gives `{2, 0}`.
 */
private fun JSONArray?.indicesSet(): Set<Int> =
    this?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() } ?: emptySet()

/**
 * Returns a new set rather than mutating, so assigning it to a state var triggers recomposition.
 */
private fun Set<Int>.togglePlanItem(index: Int): Set<Int> =
    if (contains(index)) this - index else this + index

/** 章号可留空，否则须为 1..100000。 */
private fun validPlanChapter(value: String): Boolean =
    value.isBlank() || value.toIntOrNull()?.let { it in 1..100000 } == true

/** 空章号写成 JSON null。 */
private fun planChapterValue(value: String): Any =
    value.trim().takeIf { it.isNotEmpty() }?.toInt() ?: JSONObject.NULL

/**
 * Renders nothing until the view has an annotation id. All state is keyed by that id, so a new
 * annotation starts with fresh selections and drafts.
 */
@Composable
private fun HookPlanReviewControls(wsId: String, view: DispatchView) {
    val annId = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // `snapshot` is the latest parsed draft file, `loaded` guards the one-time setup of the
    // drafts, and bumping `refresh` reruns the read effect.
    var snapshot by remember(annId) { mutableStateOf<JSONObject?>(null) }
    var loaded by remember(annId) { mutableStateOf(false) }
    var error by remember(annId) { mutableStateOf<String?>(null) }
    var refresh by remember(annId) { mutableIntStateOf(0) }
    var busy by remember(annId) { mutableStateOf(false) }
    // These sets hold positions into `hookEdits`, `thrillEdits` and the due rows, not ids from the
    // draft.
    var hooks by remember(annId) { mutableStateOf(emptySet<Int>()) }
    var thrills by remember(annId) { mutableStateOf(emptySet<Int>()) }
    var due by remember(annId) { mutableStateOf(emptySet<Int>()) }
    val hookEdits = remember(annId) { mutableStateListOf<HookDraft>() }
    val thrillEdits = remember(annId) { mutableStateListOf<ThrillDraft>() }

    // Reruns when the annotation, phase, reply or refresh counter changes. It reads the file only
    // while the job is WAITING.
    LaunchedEffect(annId, view.status?.phase, view.status?.reply, refresh) {
        if (view.status?.phase != JobPhase.WAITING) return@LaunchedEffect
        try {
            // The draft path is built from the annotation id. A null result means the file is not
            // there yet, so the code shows a hint instead of failing.
            val raw = readWorkspaceText(wsId, "写作任务/开写计划确认-手机-$annId.json")
            if (raw == null) {
                error = "还没有读到草稿，请稍后刷新。"
                return@LaunchedEffect
            }
            // Malformed text throws here and lands in the catch below. `snapshot` is replaced on
            // every successful read, so the done sets stay current even after the drafts are
            // fixed.
            val data = JSONObject(raw)
            snapshot = data
            error = null
            // 只在首次读到草稿时初始化勾选与编辑内容，刷新不覆盖手机上的修改。
            if (!loaded) {
                // `getJSONObject` throws when "plan" is missing. `loaded` then stays false, so a
                // later refresh retries the setup.
                val plan = data.getJSONObject("plan")
                // Every hook and thrill starts checked. The `due` set is left empty, so due
                // suggestions start unchecked.
                hooks = (0 until (plan.optJSONArray("hooks")?.length() ?: 0)).toSet()
                thrills = (0 until (plan.optJSONArray("thrills")?.length() ?: 0)).toSet()
                hookEdits.clear()
                // A null chapter becomes an empty string; otherwise the number is read and turned
                // into text, for example plant 12 becomes "12".
                hookEdits.addAll((plan.optJSONArray("hooks") ?: JSONArray()).rows().map { row ->
                    HookDraft(
                        row.optString("title"),
                        if (row.isNull("plant")) "" else row.optInt("plant").toString(),
                        if (row.isNull("due")) "" else row.optInt("due").toString(),
                        row.optString("question"),
                        row.optString("detail"),
                        row.optString("kind", "plot"),
                        row.optInt("priority", 2),
                    )
                })
                thrillEdits.clear()
                thrillEdits.addAll((plan.optJSONArray("thrills") ?: JSONArray()).rows().map { row ->
                    ThrillDraft(
                        if (row.isNull("chapter")) "" else row.optInt("chapter").toString(),
                        row.optString("kind"),
                        row.optInt("level", 2),
                        row.optString("note"),
                    )
                })
                // Set only after both lists are filled. From then on, re-reads update `snapshot`
                // but leave the phone's edits alone.
                loaded = true
            }
        } catch (e: Exception) {
            error = "读取草稿失败：" + friendlyError(e)
        }
    }

    // Outside WAITING nothing is shown, but the remembered state stays until the annotation id
    // changes.
    if (view.status?.phase != JobPhase.WAITING) return

    error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    // Bumping the counter restarts the effect above. The button is disabled during a send.
    TextButton(onClick = { refresh++ }, enabled = !busy) { Text("刷新") }

    // Until a draft has been parsed, only the error text and the refresh button appear.
    val data = snapshot ?: return
    if (data.optJSONObject("plan") == null) return
    // When "done" is absent, all three done sets are empty and every item stays selectable.
    val done = data.optJSONObject("done") ?: JSONObject()
    val doneHooks = done.optJSONArray("hooks").indicesSet()
    val doneThrills = done.optJSONArray("thrills").indicesSet()
    val doneDue = done.optJSONArray("due").indicesSet()
    // Due rows come straight from the latest snapshot on each composition, unlike hooks and
    // thrills, which come from the edit lists.
    val dueRows = (data.optJSONArray("due") ?: JSONArray()).rows()

    Text("选择要写入的内容", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
    Text(
        "勾选后可编辑草稿。已有计划会保留，助手只补空缺和新增条目；收章建议默认不勾选。",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp,
    )

    if (hookEdits.isNotEmpty()) {
        Text("伏笔计划", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    }
    // Processed items get a " · 已处理" suffix and a disabled checkbox. Checking or unchecking goes
    // through `togglePlanItem` on the index.
    hookEdits.forEachIndexed { i, row ->
        PlanReviewCheck(
            row.title + if (doneHooks.contains(i)) " · 已处理" else "",
            hooks.contains(i),
            !busy && !doneHooks.contains(i),
        ) { hooks = hooks.togglePlanItem(i) }
        // Fields appear only for checked, unprocessed items. Each field replaces element `i` of
        // the snapshot state list with a copy of the row.
        if (hooks.contains(i) && !doneHooks.contains(i)) {
            OutlinedTextField(
                value = row.title,
                onValueChange = { hookEdits[i] = row.copy(title = it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("伏笔名") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A number keyboard is only a hint; the value stays a string and is checked by
                // `validPlanChapter` on send.
                OutlinedTextField(
                    value = row.plant,
                    onValueChange = { hookEdits[i] = row.copy(plant = it) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("埋设章") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = row.due,
                    onValueChange = { hookEdits[i] = row.copy(due = it) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("回收章") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }
            OutlinedTextField(
                value = row.question,
                onValueChange = { hookEdits[i] = row.copy(question = it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("读者问题") },
            )
            OutlinedTextField(
                value = row.detail,
                onValueChange = { hookEdits[i] = row.copy(detail = it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("说明") },
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The row stores the English key and the chip shows the label. A kind from the
                // draft outside this list leaves no chip selected and is sent unchanged.
                listOf(
                    "plot" to "剧情",
                    "mystery" to "谜团",
                    "promise" to "承诺",
                    "threat" to "威胁",
                    "relation" to "关系",
                    "item" to "物件",
                ).forEach { (value, label) ->
                    FilterChip(
                        selected = row.kind == value,
                        onClick = { hookEdits[i] = row.copy(kind = value) },
                        label = { Text(label) },
                        enabled = !busy,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Priority 1 is high and 3 is low; the draft default is 2.
                listOf(1 to "高", 2 to "中", 3 to "低").forEach { (value, label) ->
                    FilterChip(
                        selected = row.priority == value,
                        onClick = { hookEdits[i] = row.copy(priority = value) },
                        label = { Text("优先级$label") },
                        enabled = !busy,
                    )
                }
            }
        }
    }

    if (thrillEdits.isNotEmpty()) {
        Text("爽点计划", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    }
    // Thrill checkboxes are labelled by the note text, with the same processed suffix and
    // disabling as hooks.
    thrillEdits.forEachIndexed { i, row ->
        PlanReviewCheck(
            row.note + if (doneThrills.contains(i)) " · 已处理" else "",
            thrills.contains(i),
            !busy && !doneThrills.contains(i),
        ) { thrills = thrills.togglePlanItem(i) }
        if (thrills.contains(i) && !doneThrills.contains(i)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = row.chapter,
                    onValueChange = { thrillEdits[i] = row.copy(chapter = it) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("章号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Free text; on send it must be at most 6 characters and contain none of the
                // separator or line-break characters.
                OutlinedTextField(
                    value = row.kind,
                    onValueChange = { thrillEdits[i] = row.copy(kind = it) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    label = { Text("类型") },
                    singleLine = true,
                )
            }
            OutlinedTextField(
                value = row.note,
                onValueChange = { thrillEdits[i] = row.copy(note = it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("内容") },
                singleLine = true,
            )
            // Level 1 is small and 3 is large.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf(1 to "小", 2 to "中", 3 to "大").forEach { (value, label) ->
                    FilterChip(
                        selected = row.level == value,
                        onClick = { thrillEdits[i] = row.copy(level = value) },
                        label = { Text(label) },
                        enabled = !busy,
                    )
                }
            }
        }
    }

    if (dueRows.isNotEmpty()) {
        Text("已埋伏笔的收章建议", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    }
    // Due suggestions offer only a checkbox, with no edits. A null `from` shows as undecided, and
    // a missing `to` reads as 0 through `optInt`.
    dueRows.forEachIndexed { i, row ->
        val from = if (row.isNull("from")) "未定" else "第 " + row.optInt("from") + " 章"
        val text = row.optString("title") + "：" + from + " → 第 " + row.optInt("to") + " 章\n" +
            row.optString("reason") + if (doneDue.contains(i)) "\n已处理" else ""
        PlanReviewCheck(text, due.contains(i), !busy && !doneDue.contains(i)) { due = due.togglePlanItem(i) }
    }

    // The `busy` flag blocks a second send while one is in flight. The reply call runs on the IO
    // dispatcher, and `busy` is reset after both success and failure.
    fun send(text: String) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val reply = withContext(Dispatchers.IO) { replyAnnotation(annId, text) }
                // `isNull` is also true when the key is absent. Either way the reply was saved but
                // the desktop did not take the task, and any non-blank skip reason is added
                // through `agentSkipLabel`.
                if (reply.isNull("redispachedTaskId")) {
                    val why = agentSkipLabel(reply.optString("dispatchSkipReason").takeIf { it.isNotBlank() })
                    error = "指令已保存，但电脑端没有接收" + (why?.let { "：$it" } ?: "") + "。请重试。"
                }
                // After a successful reply the panel reloads its status, which can move the job
                // out of WAITING and hide these controls.
                view.refresh()
            } catch (e: Exception) {
                error = "发送失败：" + friendlyError(e)
            }
            busy = false
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sends the finish command with no selection payload. It is enabled whenever no send is in
        // flight.
        TextButton(onClick = { send("【开写计划】完成") }, enabled = !busy) { Text("完成") }
        // Writing is enabled only when at least one unprocessed item is checked. The payload is
        // the tag followed by a JSON object, for example
        // `{"hooks":[0,2],"thrills":[],"due":[1],"hookEdits":[...],"thrillEdits":[...]}`. The
        // index arrays are sorted and exclude done items.
        Button(
            onClick = {
                val chosenHooks = hooks.filter { !doneHooks.contains(it) }.sorted()
                val chosenThrills = thrills.filter { !doneThrills.contains(it) }.sorted()
                val invalidHook = chosenHooks.any { i ->
                    val row = hookEdits[i]
                    // Example: plant "" passes, "0" and "100001" fail, and " 5" fails because
                    // `toIntOrNull` does not trim.
                    !(row.title.isNotBlank() && row.title.length <= 60 && row.question.length <= 120 &&
                        row.detail.length <= 400 && validPlanChapter(row.plant) && validPlanChapter(row.due))
                }
                val invalidThrill = chosenThrills.any { i ->
                    val row = thrillEdits[i]
                    // A thrill is rejected when its chapter is invalid, its kind is too long or
                    // holds a separator, or its note is blank, over 120 characters, or spans
                    // lines.
                    !validPlanChapter(row.chapter) || row.kind.length > 6 ||
                        row.kind.any { it in "｜|·:：\r\n" } || row.note.isBlank() || row.note.length > 120 ||
                        row.note.any { it == '\n' || it == '\r' }
                }
                if (invalidHook || invalidThrill) {
                    error = "请检查勾选内容：章号留空或填写 1 至 100000，伏笔名不超过 60 字；爽点类型不超过 6 字，内容不超过 120 字且不含换行。"
                    // Returns from the click handler only; nothing is sent, and the message stays
                    // until the next read or send clears it.
                    return@Button
                }
                val editsH = JSONArray()
                chosenHooks.forEach { i ->
                    val row = hookEdits[i]
                    // Each edit carries its original index so it can be matched to the draft row.
                    // Empty chapters are sent as JSON null.
                    editsH.put(
                        JSONObject()
                            .put("index", i)
                            .put("title", row.title)
                            .put("plant", planChapterValue(row.plant))
                            .put("due", planChapterValue(row.due))
                            .put("question", row.question)
                            .put("detail", row.detail)
                            .put("kind", row.kind)
                            .put("priority", row.priority)
                    )
                }
                val editsT = JSONArray()
                chosenThrills.forEach { i ->
                    val row = thrillEdits[i]
                    // Thrill edits follow the same shape: index plus every editable field, with an
                    // empty chapter sent as null.
                    editsT.put(
                        JSONObject()
                            .put("index", i)
                            .put("chapter", planChapterValue(row.chapter))
                            .put("kind", row.kind)
                            .put("level", row.level)
                            .put("note", row.note)
                    )
                }
                val selection = JSONObject()
                    .put("hooks", JSONArray(chosenHooks))
                    .put("thrills", JSONArray(chosenThrills))
                    .put("due", JSONArray(due.filter { !doneDue.contains(it) }.sorted()))
                    .put("hookEdits", editsH)
                    .put("thrillEdits", editsT)
                send("【开写计划】$selection")
            },
            enabled = !busy && (
                hooks.any { !doneHooks.contains(it) } ||
                    thrills.any { !doneThrills.contains(it) } ||
                    due.any { !doneDue.contains(it) }
                ),
        ) { Text("写入勾选内容") }
    }
}

/**
 * One selectable line: a checkbox plus text that takes the remaining width and uses the muted
 * colour when disabled.
 */
@Composable
private fun PlanReviewCheck(
    text: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The callback receives the new Boolean, but callers in this file ignore it and toggle the
        // index themselves.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        Text(
            text,
            Modifier.weight(1f),
            color = if (enabled) MelvaNiaTheme.textPrimary else MelvaNiaTheme.textMuted,
            fontSize = 12.sp,
        )
    }
}
