/*
 * Shows a phone-side review panel for a chapter settlement job and writes the user's choices back
 * as a reply to the job's annotation. SettlementReviewPanel hands DispatchPanel a settle-review
 * job, and SettlementReviewControls draws the controls once an annotation exists. While the job is
 * waiting, the controls read a per-annotation JSON file from the workspace and seed checkbox sets
 * from a saved selection or from the result's own items. They then render each item through
 * ReviewCheck. Every piece of UI state is keyed by the annotation id, and selections are index
 * sets into the result arrays, so they only match the file they were read from.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.emptySet
import kotlin.collections.minus
import kotlin.collections.plus

/**
 * Builds one dispatch job per workspace and chapter and stays disabled until a chapter above zero
 * is chosen. buildJob is rebuilt only when the chapter changes. onFinished drops its string
 * argument and just calls onApplied.
 */
@Composable
fun SettlementReviewPanel(
    wsId: String,
    wsName: String,
    chapter: Int,
    openAnnotation: (String) -> Unit,
    onApplied: () -> Unit,
) {
    // The key joins workspace, kind and chapter, so workspace "w1" with chapter 7 gives
    // "w1:SETTLE_REVIEW:7" and each chapter tracks its own job.
    DispatchPanel(
        wsId = wsId,
        jobKey = "$wsId:SETTLE_REVIEW:$chapter",
        kind = WritingJobKind.SETTLE_REVIEW,
        bookTitle = wsName,
        jobTitle = "第 $chapter 章确认结算",
        enabled = chapter > 0,
        preferChapter = chapter,
        buttonLabel = "逐项确认并写回",
        // 不支持结算确认的旧版电脑端只会回复更新提示。
        buildPrompt = remember { suspend { "此任务需要新版电脑端。请不要执行操作或修改文件，只回复：请更新电脑端后重新确认章节结算。" } },
        buildJob = remember(chapter) { { _: String -> WritingJobSpec.SettleReview(chapter) } },
        onFinished = remember(onApplied) { { _: String -> onApplied() } },
        localTask = true,
        localTaskTitle = "在手机确认结算",
        localTaskDescription = "由托管电脑按桌面端规则写回勾选结果；不调用助手，下发占用一条批注。",
        openAnnotation = openAnnotation,
    ) { view ->
        SettlementReviewControls(wsId, chapter, view)
    }
}

/**
 * mapNotNull drops entries that are not objects, so a list index equals the array index only when
 * every entry is an object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * optInt yields 0 for entries that are not numbers, and duplicates collapse, so [2, 2, 5] becomes
 * {2, 5}.
 */
private fun JSONArray.indicesSet(): Set<Int> = (0 until length()).map { optInt(it) }.toSet()

/**
 * Lets a missing array read as empty, so the loops below simply draw nothing.
 */
private fun JSONArray?.orEmptyArray(): JSONArray = this ?: JSONArray()

@Composable
private fun SettlementReviewControls(wsId: String, chapter: Int, view: DispatchView) {
    val annotationId = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // All state is remembered under the annotation id, so a new annotation starts from fresh
    // selections instead of carrying indices over from a different file.
    var payload by remember(annotationId) { mutableStateOf<JSONObject?>(null) }
    var initialized by remember(annotationId) { mutableStateOf(false) }
    var refresh by remember(annotationId) { mutableIntStateOf(0) }
    var error by remember(annotationId) { mutableStateOf<String?>(null) }
    var busy by remember(annotationId) { mutableStateOf(false) }
    var newSelected by remember(annotationId) { mutableStateOf<Set<Int>>(emptySet()) }
    var opSelected by remember(annotationId) { mutableStateOf<Set<Int>>(emptySet()) }
    var canonSelected by remember(annotationId) { mutableStateOf<Set<Int>>(emptySet()) }
    var thrillSelected by remember(annotationId) { mutableStateOf<Set<Int>>(emptySet()) }
    var planningSelected by remember(annotationId) { mutableStateOf<Set<Int>>(emptySet()) }
    // Defaults: save the summary and all three growth parts, but keep planning out of the summary
    // and refuse a chapter mismatch.
    var saveSummary by remember(annotationId) { mutableStateOf(true) }
    var savePlanningInSummary by remember(annotationId) { mutableStateOf(false) }
    var growthPositions by remember(annotationId) { mutableStateOf(true) }
    var growthBreakthrough by remember(annotationId) { mutableStateOf(true) }
    var growthResources by remember(annotationId) { mutableStateOf(true) }
    var allowDifferentChapter by remember(annotationId) { mutableStateOf(false) }

    // Replies to the annotation on the IO dispatcher; busy blocks a second send while one is in
    // flight and is cleared after both success and failure.
    fun send(text: String) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val replied = withContext(Dispatchers.IO) { replyAnnotation(annotationId, text) }
                // isNull is true both when the key is absent and when it holds JSON null, so
                // either case means no task was re-dispatched and the saved skip reason is shown.
                if (replied.isNull("redispachedTaskId")) {
                    val reason = agentSkipLabel(replied.optString("dispatchSkipReason").ifBlank { null })
                    error = "指令已保存，但电脑端没有接收${reason?.let { "：$it" } ?: ""}。请重试。"
                }
                // Refreshes the dispatch view even after the warning, so the status reflects the
                // stored reply.
                view.refresh()
            } catch (cause: Exception) {
                error = "发送失败：${friendlyError(cause)}"
            }
            busy = false
        }
    }

    // 仅在等待手机确认时读取确认文件。
    LaunchedEffect(annotationId, view.status?.phase, view.status?.reply, refresh) {
        if (view.status?.phase != JobPhase.WAITING) return@LaunchedEffect
        try {
            // Chapter 7 with annotation "a1" reads "章节结算/第007章-手机确认-a1.json"; padStart only pads,
            // so chapter 1234 keeps all four digits.
            val relative = "章节结算/第" +
                chapter.toString().padStart(3, '0') + "章-手机确认-$annotationId.json"
            val content = readWorkspaceText(wsId, relative)
            if (content == null) {
                error = "还没有读到确认内容，请稍后刷新。"
                return@LaunchedEffect
            }
            val parsed = JSONObject(content)
            // getJSONObject throws when "result" is missing, which lands in the catch below and
            // leaves the previous payload in place.
            val result = parsed.getJSONObject("result")
            payload = parsed
            error = null
            // Only the first successful read seeds the selections; later refreshes replace the
            // payload but keep what the user has ticked.
            if (!initialized) {
                val previous = parsed.optJSONObject("selection")
                // A saved selection wins. Otherwise new hooks start ticked only when their title
                // is non-blank, so titles ["A", "", "B"] give {0, 2}.
                newSelected = previous?.optJSONArray("newIdx")?.indicesSet()
                    ?: result.optJSONArray("newHookCandidates").orEmptyArray().objects()
                        .mapIndexedNotNull { index, item -> index.takeIf { item.optString("title").isNotBlank() } }.toSet()
                // Without a saved selection every hook operation and every thrill starts ticked,
                // and canon updates need a non-blank summary.
                opSelected = previous?.optJSONArray("opIdx")?.indicesSet()
                    ?: result.optJSONArray("upsert").orEmptyArray().objects().indices.toSet()
                canonSelected = previous?.optJSONArray("canonIdx")?.indicesSet()
                    ?: result.optJSONArray("canonUpdates").orEmptyArray().objects()
                        .mapIndexedNotNull { index, item -> index.takeIf { item.optString("summary").isNotBlank() } }.toSet()
                thrillSelected = previous?.optJSONArray("thrillIdx")?.indicesSet()
                    ?: result.optJSONArray("thrills").orEmptyArray().objects().indices.toSet()
                // Planning items start unticked unless a saved selection lists them.
                planningSelected = previous?.optJSONArray("planningIdx")?.indicesSet() ?: emptySet()
                previous?.let {
                    // optBoolean falls back to false, so a saved selection lacking a flag turns it
                    // off; the growth flags keep their true defaults only when no "growth" object
                    // was saved.
                    saveSummary = it.optBoolean("saveSummary")
                    savePlanningInSummary = it.optBoolean("savePlanningInSummary")
                    allowDifferentChapter = it.optBoolean("allowDifferentChapter")
                    it.optJSONObject("growth")?.let { growth ->
                        growthPositions = growth.optBoolean("positions")
                        growthBreakthrough = growth.optBoolean("breakthrough")
                        growthResources = growth.optBoolean("resources")
                    }
                }
                initialized = true
            }
        } catch (cause: Exception) {
            error = "读取确认内容失败：${friendlyError(cause)}"
        }
    }

    // The controls exist only in the waiting phase, matching the guard in the effect above.
    if (view.status?.phase != JobPhase.WAITING) return

    error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    TextButton(onClick = { refresh++ }, enabled = !busy) { Text("刷新") }
    // Until a payload loads, only the error line and the refresh button show.
    val loaded = payload ?: return
    var resultChapter = chapter
    val result = loaded.optJSONObject("result") ?: return
    // The "done" arrays list indices already written; those rows are labelled and disabled below.
    val done = loaded.optJSONObject("done") ?: JSONObject()
    val doneNew = done.optJSONArray("newIdx").orEmptyArray().indicesSet()
    val doneOps = done.optJSONArray("opIdx").orEmptyArray().indicesSet()
    val doneCanon = done.optJSONArray("canonIdx").orEmptyArray().indicesSet()
    val newCands = result.optJSONArray("newHookCandidates").orEmptyArray().objects()
    val operations = result.optJSONArray("upsert").orEmptyArray().objects()
    val canonUpdates = result.optJSONArray("canonUpdates").orEmptyArray().objects()
    val thrills = result.optJSONArray("thrills").orEmptyArray().objects()
    val planningItems = result.optJSONArray("planningReview").orEmptyArray().objects()
    val hookTitles = loaded.optJSONArray("hookTitles") ?: JSONArray()
    val planningErrors = loaded.optJSONArray("reviewErrors") ?: JSONArray()
    // A non-null "chapter" in the result overrides the selected chapter; a value that is not a
    // number reads as 0 and so counts as a mismatch.
    if (result.has("chapter") && !result.isNull("chapter")) resultChapter = result.optInt("chapter")

    Text("核对结算结果", color = MelvaNiaTheme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(
        "摘要：${result.optString("summary").ifBlank { "（没有摘要）" }}",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp,
    )
    // On a mismatch, confirming stays disabled until the override box is ticked.
    if (resultChapter != chapter) {
        Text(
            "结果标为第 $resultChapter 章，当前选择第 $chapter 章。请核对是否读错文件。",
            color = MelvaNiaTheme.amber,
            fontSize = 12.sp,
        )
        ReviewCheck("仍按第 $chapter 章写入", allowDifferentChapter, true) { allowDifferentChapter = it }
    }
    result.optJSONObject("progress")?.let {
        Text(
            "主线：${it.optString("advance")} · ${it.optString("note")}",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
    }
    // Joins only the non-blank state fields, so a character with just a location and a goal shows
    // two parts.
    result.optJSONArray("characterStates").orEmptyArray().objects().forEach { item ->
        val parts = listOf("location", "condition", "goal", "knows", "relation")
            .mapNotNull { item.optString(it).takeIf(String::isNotBlank) }
        Text(
            "人物：${item.optString("name")} · ${parts.joinToString("｜")}",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
    }
    result.optJSONArray("openLoops")?.let { loops ->
        for (index in 0 until loops.length()) {
            Text("未了结：${loops.optString(index)}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        }
    }
    result.optJSONObject("mood")?.let {
        Text(
            "情绪：${it.optString("tone")} · ${it.optString("level")} · ${it.optString("note")}",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp,
        )
    }
    // The positions object is printed through its JSON text, or "无" when absent.
    result.optJSONObject("growth")?.let { growth ->
        Text("成长（随摘要保存）", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
        ReviewCheck("位置变化：${growth.optJSONObject("positions") ?: "无"}", growthPositions, true) {
            growthPositions = it
        }
        growth.optJSONObject("breakthrough")?.let {
            ReviewCheck(
                "突破：${it.optString("from")} → ${it.optString("to")} · 代价：${it.optString("cost")}",
                growthBreakthrough,
                true,
            ) { checked -> growthBreakthrough = checked }
        }
        growth.optJSONObject("resources")?.let {
            ReviewCheck(
                "资源：得 ${it.optJSONArray("gain") ?: "[]"} · 失 ${it.optJSONArray("spend") ?: "[]"} · 持有 ${it.optJSONArray("hold") ?: "[]"}",
                growthResources,
                true,
            ) { checked -> growthResources = checked }
        }
    }

    // Unknown planning statuses show as empty text.
    if (planningItems.isNotEmpty()) {
        Text("规划与正文对照（默认不确认）", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
        planningItems.forEachIndexed { index, item ->
            val status = when (item.optString("status")) {
                "fulfilled" -> "已兑现"
                "advanced" -> "已推进"
                "pending" -> "仍待兑现"
                "changed" -> "与规划不同"
                else -> ""
            }
            // reviewErrors runs parallel to planningReview; isNull is true past the end, so a
            // shorter error array leaves later items free of errors and enabled.
            val reviewError = if (planningErrors.isNull(index)) "" else planningErrors.optString(index)
            val evidence = item.optString("evidence").ifBlank { "无" }
            ReviewCheck(
                "${item.optString("expectation")} · $status\n实际：${item.optString("actual")}\n正文证据：$evidence${if (reviewError.isNotBlank()) "\n不可确认：$reviewError" else ""}",
                index in planningSelected,
                reviewError.isBlank(),
            ) { planningSelected = planningSelected.toggle(index) }
        }
        // This box is only enabled while saving the summary is ticked, but its value is sent
        // either way.
        ReviewCheck("同时将已确认复盘写入摘要", savePlanningInSummary, saveSummary) {
            savePlanningInSummary = it
        }
    }

    Text("新埋的伏笔", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    newCands.forEachIndexed { index, item ->
        val label = "${item.optString("title")} · ${item.optString("detail")}" +
            if (index in doneNew) "（已写入）" else ""
        // A new hook row is locked once written or when its title is blank.
        ReviewCheck(label, index in newSelected, index !in doneNew && item.optString("title").isNotBlank()) {
            newSelected = newSelected.toggle(index)
        }
    }
    Text("已有伏笔变动", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    operations.forEachIndexed { index, item ->
        val action = when (item.optString("action")) {
            "resolve" -> "回收"
            "defer" -> "顺延"
            else -> "推进"
        }
        // Hook titles come from a parallel array by index; any action other than resolve or defer
        // reads as advancing.
        val label = "${hookTitles.optString(index)} · $action\n${item.optString("note")}" +
            if (index in doneOps) "（已写入）" else ""
        ReviewCheck(label, index in opSelected, index !in doneOps) { opSelected = opSelected.toggle(index) }
    }
    Text("设定集变更", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    canonUpdates.forEachIndexed { index, item ->
        val label = "${item.optString("matchTitle")} · ${item.optString("summary")}" +
            if (index in doneCanon) "（已写入）" else ""
        // Canon rows lock once written or when the summary is blank.
        ReviewCheck(label, index in canonSelected, index !in doneCanon && item.optString("summary").isNotBlank()) {
            canonSelected = canonSelected.toggle(index)
        }
    }
    Text("爽点（随摘要保存）", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    thrills.forEachIndexed { index, item ->
        val label = "${item.optString("kind")} · ${item.optString("note")}"
        // Thrills have no done list and are always editable.
        ReviewCheck(label, index in thrillSelected, true) { thrillSelected = thrillSelected.toggle(index) }
    }
    ReviewCheck("保存章节摘要", saveSummary, true) { saveSummary = it }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        TextButton(onClick = { send("放弃") }, enabled = !busy) { Text("放弃") }
        Button(
            onClick = {
                send(
                    "【章节结算】" + JSONObject()
                        .put("newIdx", JSONArray(newSelected.sorted()))
                        .put("opIdx", JSONArray(opSelected.sorted()))
                        .put("canonIdx", JSONArray(canonSelected.sorted()))
                        .put("thrillIdx", JSONArray(thrillSelected.sorted()))
                        .put("planningIdx", JSONArray(planningSelected.sorted()))
                        .put("saveSummary", saveSummary)
                        .put("savePlanningInSummary", savePlanningInSummary)
                        .put("allowDifferentChapter", allowDifferentChapter)
                        .put(
                            "growth",
                            JSONObject()
                                .put("positions", growthPositions)
                                .put("breakthrough", growthBreakthrough)
                                .put("resources", growthResources),
                        ),
                )
            },
            enabled = !busy && (resultChapter == chapter || allowDifferentChapter) && (
                newSelected.isNotEmpty() || opSelected.isNotEmpty() || canonSelected.isNotEmpty() ||
                    planningSelected.isNotEmpty() || saveSummary
                ),
        ) { Text("确认") }
    }
}

/**
 * Returns a new set rather than changing this one, so assigning it to the state triggers
 * recomposition; {1, 3} toggled at 3 gives {1}, and at 2 gives {1, 2, 3}.
 */
private fun Set<Int>.toggle(i: Int): Set<Int> = if (i in this) this - i else this + i

@Composable
private fun ReviewCheck(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (enabled) MelvaNiaTheme.textPrimary else MelvaNiaTheme.textMuted,
            fontSize = 12.sp,
        )
    }
}
