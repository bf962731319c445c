package com.melvania.mobile

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BookPlanningReviewDialog(
    wsId: String, wsName: String, openAnnotation: (String) -> Unit, onOpenChapter: (ChapterFile?) -> Unit,
    initialStep: String = "", initialAssist: Boolean = false, onChanged: () -> Unit = {}, onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Every state holder below is keyed on wsId, so switching workspace discards all loaded
    // content and unsaved edits.
    var records by remember(wsId) { mutableStateOf(listOf<PlanningRecord>()) }
    var files by remember(wsId) { mutableStateOf(listOf<PlanningFile>()) }
    var planId by remember(wsId) { mutableStateOf("") }
    var plan by remember(wsId) { mutableStateOf<PlanView?>(null) }
    var selected by remember(wsId) { mutableStateOf("") }
    var sources by remember(wsId) { mutableStateOf(listOf<PlanningVersion>()) }
    var file by remember(wsId) { mutableStateOf<LoadedPlanningFile?>(null) }
    var entryId by remember(wsId) { mutableStateOf<String?>(null) }
    var draft by remember(wsId) { mutableStateOf("") }
    var original by remember(wsId) { mutableStateOf("") }
    var chosenSource by remember(wsId) { mutableStateOf("") }
    var sourceConfirmed by remember(wsId) { mutableStateOf(false) }
    var showAssist by remember(wsId) { mutableStateOf(initialAssist) }
    var showCenter by remember(wsId) { mutableStateOf(initialStep.isBlank()) }
    var suggestion by remember(wsId) { mutableStateOf("") }
    var report by remember(wsId) { mutableStateOf("") }
    var hint by remember(wsId) { mutableStateOf("") }
    var revision by remember(wsId) { mutableIntStateOf(0) }
    var loading by remember(wsId) { mutableStateOf(true) }
    var ready by remember(wsId) { mutableStateOf(false) }
    var saving by remember(wsId) { mutableStateOf(false) }
    var error by remember(wsId) { mutableStateOf<String?>(null) }
    var notice by remember(wsId) { mutableStateOf<String?>(null) }
    var pendingChange by remember(wsId) { mutableStateOf<(() -> Unit)?>(null) }
    var chooseRecord by remember { mutableStateOf(false) }
    var chooseChapter by remember { mutableStateOf(false) }
    val step = selected.takeIf { it.startsWith("step:") }?.substringAfter(':')?.let { key -> plan?.steps?.firstOrNull { it.key == key } }
    val path = step?.let { planResultPath(it) } ?: selected.takeIf { it.startsWith("file:") }?.substringAfter(':') ?: ""
    // A plan is historical when it is not the first record in the list. Historical plans and the
    // "opening" step are shown read-only.
    val historical = planId.isNotEmpty() && planId != records.firstOrNull()?.id; val opening = step?.key == "opening"; val readOnly = historical || opening
    val texts = sources.map { it.text.trim() }
    // Texts are trimmed before comparison, so versions that differ only in surrounding whitespace
    // count as equal.
    val versionsDiffer = texts.distinct().size > 1
    // When versions differ, the user must confirm a source first. That confirmation is reset on
    // every content load.
    val confirmRequired = versionsDiffer && !sourceConfirmed
    // Files already written by a completed step are hidden. While plan is null, the chain yields
    // null, which is not false, so every file is kept.
    val availableFiles = files.filter { file -> plan?.steps?.none { it.completed && planResultPath(it) == file.path } != false }
    LaunchedEffect(wsId) {
        loading = true
        try {
            val loaded = withContext(Dispatchers.IO) { loadRecordsAndFiles(wsId) }
            records = loaded.first; files = loaded.second; planId = records.firstOrNull()?.id ?: ""
            // With no plan record, the plan effect returns early, so loading must be cleared here.
            if (planId.isEmpty()) {
                selected = files.firstOrNull()?.let { "file:${it.path}" } ?: ""
                loading = false
            }
        } catch (e: Exception) { error = "读取本书规划失败：${friendlyError(e)}"; loading = false }
    }
    LaunchedEffect(planId) {
        if (planId.isEmpty()) return@LaunchedEffect
        loading = true; ready = false; error = null
        try {
            val loadedPlan = withContext(Dispatchers.IO) {
                loadPlanView(planId)
            }
            plan = loadedPlan
            // Selection falls back in order: the requested initialStep if it is completed, then
            // the first completed non-opening step, then the first file, then nothing.
            selected = (loadedPlan.steps.firstOrNull { it.key == initialStep && it.completed } ?: loadedPlan.steps.firstOrNull { it.completed && it.key != "opening" })?.let { "step:${it.key}" } ?: files.firstOrNull()?.let { "file:${it.path}" } ?: ""
            loading = false
        } catch (e: Exception) { error = "读取规划失败：${friendlyError(e)}"; loading = false }
    }
    // Keyed on plan?.id as well, so content reloads when a different plan loads under the same
    // selection.
    LaunchedEffect(selected, plan?.id) {
        // A step key that isn't in the loaded plan yet has no step to load, so nothing is fetched.
        if (selected.isEmpty() || (selected.startsWith("step:") && step == null)) return@LaunchedEffect
        loading = true; ready = false; error = null; notice = null; sourceConfirmed = false; suggestion = ""; report = ""
        try {
            val loaded = withContext(Dispatchers.IO) { loadPlanContent(step, readOnly, path, wsId, plan) }
            sources = loaded.versions; file = loaded.file; entryId = loaded.entryId
            // Historical plans use only the "规划记录" version. If that version is missing, the draft
            // is empty and the source is "空白".
            val current = if (historical) sources.firstOrNull { it.label == "规划记录" } else (sources.firstOrNull { if (step?.key == "chapters") it.label == "本书规划文件" else it.label == "当前设定集" } ?: sources.firstOrNull { it.label == "本书规划文件" } ?: sources.firstOrNull())
            val nextDraft = current?.text ?: ""
            chosenSource = current?.label ?: "空白"
            // Draft and original start equal, so a fresh load counts as having no unsaved change.
            draft = nextDraft; original = nextDraft; ready = true; loading = false
            val currentStep = step
            if (currentStep != null && plan != null && !readOnly) {
                // The null check on plan does not smart-cast through a delegated var, so plan!!
                // relies on it.
                val reviewPath = planningReviewPath(plan!!.id, currentStep)
                // A missing or unreadable review file is treated as empty.
                val findings = runCatching { readWorkspaceText(wsId, reviewPath) ?: "" }.getOrDefault("")
                val parsedReview = parsePlanningReview(findings)
                suggestion = parsedReview.first
                report = parsedReview.second
            }
        } catch (e: Exception) { error = "读取规划内容失败：${friendlyError(e)}"; loading = false }
    }
    val contentScroll = rememberScrollState()
    LaunchedEffect(showCenter, selected) { contentScroll.scrollTo(0) }
    // Dismissal is ignored while saving. An edited draft must be confirmed before onDismiss runs.
    Dialog(onDismissRequest = { if (!saving) { if (draft != original) pendingChange = onDismiss else onDismiss() } }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MelvaNiaTheme.surfaceDark) {
            BookPlanningReviewContent(contentScroll, wsName, historical, saving, draft, original, pendingChange, showCenter, availableFiles, step, path, readOnly, versionsDiffer, confirmRequired, error, scope, notice, plan, wsId, sources, file, entryId, sourceConfirmed, revision, onChanged, showAssist, hint, chosenSource, openAnnotation, suggestion, report, onDismiss, records, { chooseRecord = true }, loading, planId, selected, onOpenChapter, { chooseChapter = true }, ready)
        }
    }
    pendingChange?.let { action -> AlertDialog(onDismissRequest = { pendingChange = null }, confirmButton = { TextButton(onClick = { pendingChange = null; action() }) { Text("确认切换") } }, dismissButton = { TextButton(onClick = { pendingChange = null }) { Text("继续编辑") } }, title = { Text("当前改动尚未保存") }, text = { Text("切换后会放弃当前修改。") }) }
}
