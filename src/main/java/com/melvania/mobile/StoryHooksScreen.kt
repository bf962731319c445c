/*
 * Shows one workspace's story hook ledger: summary counts, a status filter, one card per hook with
 * its actions, a form to record or edit a hook, and the thrill plan section. parseStoryHooks turns
 * the server's JSON array into StoryHookInfo, and applyStoryHooks writes a refresh result into the
 * screen's shared state holders. StoryHooksScreen owns those states and reloads them through
 * storyHooksRefresh on first show and after every successful action, save or plan generation.
 * While the record form is open it takes the place of the whole list, and closing it drops the
 * form's state so the next opening starts again from the chosen hook.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray

/** 伏笔列表 JSON → StoryHookInfo（缺 id 的条目丢弃）。 */
fun parseStoryHooks(arr: JSONArray): List<StoryHookInfo> =
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("id").isNotEmpty() }.map { o ->
        fun int(k: String): Int? = if (o.has(k) && !o.isNull(k)) o.optInt(k) else null
        // int() yields null when a key is missing or JSON null, so an unset chapter stays null
        // rather than becoming 0: {"dueChapter": null} gives null, {"dueChapter": 12} gives 12. A
        // blank kind falls back to "plot", and priority falls back to 2 when it is absent.
        StoryHookInfo(
            id = o.optString("id"), workspaceId = o.optString("workspaceId"), title = o.optString("title"),
            detail = o.optString("detail"), status = o.optString("status"),
            plantedPath = o.optNullableString("plantedPath"), plantedChapter = int("plantedChapter"),
            dueChapter = int("dueChapter"), resolvedPath = o.optNullableString("resolvedPath"),
            resolvedChapter = int("resolvedChapter"), notes = o.optNullableString("notes"),
            createdAt = o.optString("createdAt"), updatedAt = o.optString("updatedAt"),
            kind = o.optString("kind").ifBlank { "plot" }, readerQuestion = o.optString("readerQuestion"),
            priority = o.optInt("priority", 2), lastAdvancedChapter = int("lastAdvancedChapter"),
        )
    }

/** 刷新结果落到界面状态：手动选过的章号不被推断值覆盖；爽点计划读取失败只记错误。 */
internal fun applyStoryHooks(
    ch: Int, list: List<StoryHookInfo>, plan: Result<List<PlannedThrill>>,
    chapterIsManual: MutableState<Boolean>, currentChapter: MutableIntState,
    hooks: MutableState<List<StoryHookInfo>>, thrillPlan: MutableState<List<PlannedThrill>>,
    thrillPlanError: MutableState<String?>,
) {
    // Once the user has picked a chapter by hand, an inferred chapter from a later refresh is
    // ignored: with 25 chosen by hand, an inferred ch of 30 leaves 25 in place.
    if (!chapterIsManual.value) currentChapter.intValue = ch
    hooks.value = list
    // On failure the plan list is emptied rather than left stale, while the hook list above is
    // still updated.
    thrillPlan.value = plan.getOrElse { emptyList() }
    // A successful result sets this back to null, so an old plan error disappears on the next good
    // refresh.
    thrillPlanError.value = plan.exceptionOrNull()?.let { "爽点计划读取失败：${it.friendlyError()}" }
}

/** 伏笔类型的中文名（同记账面板的类型 chip）。 */
fun storyHookKindLabel(kind: String): String = when (kind) {
    "mystery" -> "谜团"
    "promise" -> "承诺"
    "threat" -> "威胁"
    "relation" -> "关系"
    "item" -> "物件"
    else -> "剧情"
}

/**
 * The trailing () invokes what StoryHooksLabel(selected, label) returns, so its content is emitted
 * right here.
 */
@Composable
internal fun StoryHookFilterChipContent(selected: Boolean, label: String) = StoryHooksLabel(selected, label)()

@Composable
internal fun StoryHooksSurfaceContent(plantedCount: Int, resolvedCount: Int, abandonedCount: Int, avgPending: Int) {
    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // The four figures keep this fixed order and are spread across the row by SpaceBetween.
        listOf("悬置中" to plantedCount, "已回收" to resolvedCount, "已放弃" to abandonedCount, "平均悬置章" to avgPending)
            .forEach { (label, n) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$n", color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(label, color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                }
            }
    }
}

@Composable
internal fun PresetPickRow(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = MelvaNiaTheme.primary, fontSize = 12.sp) }
}

/**
 * Any status outside these three, "planted" included, shows as 悬置中.
 */
private fun hookStatusLabel(status: String) = when (status) {
    "planned" -> "计划中"
    "resolved" -> "已回收"
    "abandoned" -> "已放弃"
    else -> "悬置中"
}

/** 伏笔台账：统计、状态筛选、逐条卡片（回收 / 放弃 / 重开 / 埋下 / 编辑 / 删除），记一条伏笔，爽点计划。 */
@Composable
fun StoryHooksScreen(wsId: String, wsName: String, highlightHookId: String?, nav: Nav) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // True once the chapter was chosen by hand; applyStoryHooks reads it to decide whether a
    // refreshed chapter may overwrite currentChapter.
    val chapterIsManual = remember { mutableStateOf(false) }
    val currentChapter = remember { mutableIntStateOf(0) }
    val hooks = remember { mutableStateOf<List<StoryHookInfo>>(emptyList()) }
    val thrillPlan = remember { mutableStateOf<List<PlannedThrill>>(emptyList()) }
    val thrillPlanError = remember { mutableStateOf<String?>(null) }
    // An empty string means no filter, so every hook is listed.
    val statusFilter = remember { mutableStateOf("") }
    val showRecordSheet = remember { mutableStateOf(false) }
    // Null means the form opens as a new record; a hook here means the form edits it.
    val editingHook = remember { mutableStateOf<StoryHookInfo?>(null) }
    val editingThrillPlan = remember { mutableStateOf(false) }
    val checkingPlan = remember { mutableStateOf(false) }
    val generatingPlan = remember { mutableStateOf(false) }
    // The single reload path, shared by the first load, act and every dialog callback, so they all
    // fill the same state holders.
    suspend fun refresh() = storyHooksRefresh(wsId, loading, errorMsg, chapterIsManual, currentChapter, hooks, thrillPlan, thrillPlanError)
    // Keyed on wsId, so opening the screen for another workspace runs the load again.
    LaunchedEffect(wsId) { refresh() }
    // Runs one card action in the screen's scope. The order is action, then the success snack,
    // then a reload. If the action throws, neither the success snack nor the reload runs, and a
    // failure snack shows the error.
    fun act(done: String, action: () -> Unit) {
        scope.launch {
            try { runHookActionStep(action); Snack.show(done); refresh() }
            catch (e: Exception) { Snack.show("操作失败：${e.friendlyError()}", true) }
        }
    }

    // Saving the thrill plan closes the editor first and then reloads, so the plan section shows
    // what was saved.
    if (editingThrillPlan.value) ThrillPlanEditorMobile(wsId, onDismiss = { editingThrillPlan.value = false }) {
        editingThrillPlan.value = false
        Snack.show("爽点计划已保存")
        scope.launch { refresh() }
    }
    // Closes both plan dialogs before navigating, so neither one is still open when the user comes
    // back.
    val openAnnotation: (String) -> Unit = { generatingPlan.value = false; checkingPlan.value = false; nav.go(Screen.AnnotationDetail(it)) }
    if (checkingPlan.value) HookPlanCheckDialog(wsId, wsName, onDismiss = { checkingPlan.value = false }, openAnnotation)
    if (generatingPlan.value) HookPlanGenerateDialog(wsId, wsName, onDismiss = { generatingPlan.value = false }, openAnnotation) {
        generatingPlan.value = false
        scope.launch { refresh() }
    }
    // The header button clears editingHook first, so it always opens a blank record instead of the
    // last card edited.
    PageScaffold("伏笔 · $wsName", onBack = { nav.back() }, actions = {
        TextButton(onClick = { editingHook.value = null; showRecordSheet.value = true }) { Text("记一条伏笔") }
    }) {
        if (showRecordSheet.value) {
            RecordHookForm(wsId, editingHook.value, currentChapter.intValue, onDismiss = { showRecordSheet.value = false }) {
                showRecordSheet.value = false
                // The form's own scope ends with it, so the reload runs in the board's.
                scope.launch { refresh() }
            }
            // While the form is open, none of the list below is composed; the form takes the
            // board's place until it is dismissed or saved.
            return@PageScaffold
        }
        val all = hooks.value
        // Kept as a list, not a count, because the average below needs each planted hook's pending
        // chapters.
        val planted = all.filter { it.status == "planted" }
        val planned = all.count { it.status == "planned" }
        val resolved = all.count { it.status == "resolved" }
        val abandoned = all.count { it.status == "abandoned" }
        // Integer division truncates: pending counts of 3, 4 and 6 give 13 / 3 = 4. The empty
        // check avoids dividing by zero.
        val avgPending = if (planted.isEmpty()) 0 else planted.sumOf { it.pendingChapters(currentChapter.intValue) } / planted.size
        val shown = all.filter { statusFilter.value.isEmpty() || it.status == statusFilter.value }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { with(StoryHooksSummaryItem(planted.size, resolved, abandoned, avgPending)) { invoke() } }
            item { with(StoryHooksBarRow(planted.size, resolved, abandoned, planned)) { invoke() } }
            // The filter item gets the state holders themselves, so tapping a chip changes
            // statusFilter and the shown list recomposes.
            item { with(StoryHooksFilterItem(planted.size, planned, resolved, abandoned, hooks, statusFilter)) { invoke() } }
            item {
                Text("当前第 ${currentChapter.intValue} 章", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                errorMsg.value?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
                if (loading.value) CircularProgressIndicator(Modifier.padding(8.dp))
            }
            // The hint appears only when nothing is loaded, nothing is loading and there is no
            // error, so a failed load shows the error instead. A filter that hides every hook does
            // not bring up the hint.
            if (all.isEmpty() && !loading.value && errorMsg.value == null) {
                item { StoryHookHintContent(showRecordSheet)() }
            }
            // Keying on id keeps each card's remembered delete prompt with its own hook when the
            // list reorders. Resolve and plant send a chapter of 0 as null, so no chapter is
            // recorded until one is known.
            items(shown, key = { it.id }) { h ->
                HookCard(h, currentChapter.intValue, h.id == highlightHookId,
                    onEdit = { editingHook.value = h; showRecordSheet.value = true },
                    onResolve = { act("已回收「${h.title}」") { Api.resolveStoryHook(h.id, resolvedChapter = currentChapter.intValue.takeIf { it > 0 }) } },
                    onPlant = { act("已埋下「${h.title}」") { Api.plantStoryHook(h.id, plantedChapter = currentChapter.intValue.takeIf { it > 0 }) } },
                    onAbandon = { act("已放弃「${h.title}」") { Api.abandonStoryHook(h.id) } },
                    onReopen = { act("已重开「${h.title}」") { Api.reopenStoryHook(h.id) } },
                    onDelete = { act("已删除「${h.title}」") { Api.deleteStoryHook(h.id) } },
                )
            }
            item {
                Surface(shape = RoundedCornerShape(16.dp), color = MelvaNiaTheme.surfaceDark, border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
                    StoryHooksPlanSection(thrillPlan, thrillPlanError, editingThrillPlan, checkingPlan)()
                }
                TextButton(onClick = { generatingPlan.value = true }) { Text("生成开写计划") }
            }
        }
    }
}

/**
 * The hook's status decides the badge colour, the extra labels and which action buttons appear.
 * Edit and delete are offered for every status.
 */
@Composable
private fun HookCard(
    h: StoryHookInfo, currentChapter: Int, highlighted: Boolean,
    onEdit: () -> Unit, onResolve: () -> Unit, onPlant: () -> Unit,
    onAbandon: () -> Unit, onReopen: () -> Unit, onDelete: () -> Unit,
) {
    // Kept per card; with the keyed list it follows the hook, not the row position.
    val confirmDelete = remember { mutableStateOf(false) }
    // A highlighted card gets 2dp of extra padding and a primary-coloured title.
    GlassCard(pad = 14, modifier = if (highlighted) Modifier.padding(2.dp) else Modifier) {
        Text(h.title, color = if (highlighted) MelvaNiaTheme.primary else MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            val color = when (h.status) {
                "resolved" -> MelvaNiaTheme.emerald
                "abandoned" -> MelvaNiaTheme.textMuted
                "planned" -> MelvaNiaTheme.primary
                else -> MelvaNiaTheme.amber
            }
            HookStatusLabel(hookStatusLabel(h.status), color)
            HookPriorityLabel(h)
            // Only statuses outside planned, resolved and abandoned reach the stale badge, and it
            // is drawn only when staleLevel is not OK: rose for DANGER, amber for any other level.
            when (h.status) {
                "planned" -> HookPlantedLabel(h)
                "resolved" -> HookResolvedLabel(h)
                "abandoned" -> HookDiscardedNote(h)
                else -> if (h.staleLevel(currentChapter) != StaleLevel.OK)
                    HookStaleBadge(h.pendingChapters(currentChapter),
                        if (h.staleLevel(currentChapter) == StaleLevel.DANGER) MelvaNiaTheme.rose else MelvaNiaTheme.amber)
            }
        }
        if (h.detail.isNotBlank()) Text(h.detail, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        if (h.readerQuestion.isNotBlank()) Text("读者会问：${h.readerQuestion}", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
        // Shown whenever isOverdue reports true, apart from the status branch above.
        if (h.isOverdue(currentChapter)) Text("已过计划回收章（第 ${h.dueChapter} 章）", color = MelvaNiaTheme.rose, fontSize = 11.5.sp)
        Row {
            // planned offers plant; planted offers resolve and abandon; every other status,
            // unknown ones included, offers reopen.
            when (h.status) {
                "planned" -> TextButton(onClick = onPlant) { Text("埋下") }
                "planted" -> {
                    TextButton(onClick = onResolve) { Text("回收") }
                    TextButton(onClick = onAbandon) { Text("放弃") }
                }
                else -> TextButton(onClick = onReopen) { Text("重开") }
            }
            TextButton(onClick = onEdit) { Text("编辑") }
            // Delete only raises the confirmation; onDelete runs from the dialog's confirm button,
            // after the flag is cleared.
            TextButton(onClick = { confirmDelete.value = true }) { Text("删除", color = MelvaNiaTheme.rose) }
        }
    }
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        confirmButton = { TextButton(onClick = { confirmDelete.value = false; onDelete() }) { Text("删除") } },
        dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("取消") } },
        title = { Text("删除「${h.title}」？") },
    )
}

/** 记一条 / 编辑伏笔：记账面板主体，新记走 create，编辑走 patch。 */
@Composable
private fun RecordHookForm(wsId: String, initial: StoryHookInfo?, currentChapter: Int, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The fields are seeded from initial only when the form enters composition. Because the board
    // stops composing the form once it closes, each opening seeds again from the hook that was
    // chosen.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(initial?.title.orEmpty()) }
    val detail = remember { mutableStateOf(initial?.detail.orEmpty()) }
    // Chapters are edited as text, and a null chapter starts as an empty field.
    val planted = remember { mutableStateOf(initial?.plantedChapter?.toString().orEmpty()) }
    val due = remember { mutableStateOf(initial?.dueChapter?.toString().orEmpty()) }
    val kind = remember { mutableStateOf(initial?.kind ?: "plot") }
    val priority = remember { mutableIntStateOf(initial?.priority ?: 2) }
    val readerQuestion = remember { mutableStateOf(initial?.readerQuestion.orEmpty()) }
    // True only when editing a hook that is still planned; a new record starts unchecked.
    val plannedState = remember { mutableStateOf(initial?.status == "planned") }
    val saving = remember { mutableStateOf(false) }
    val templateValues = remember { mutableStateOf<List<Any>>(emptyList()) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val seeds = remember { mutableStateOf<List<PlanPresetHookSeed>>(emptyList()) }
    val pickOpen = remember { mutableStateOf(false) }
    // The preset hook ideas load once per opening. Any failure, or a null result from ensure(),
    // leaves the list empty.
    LaunchedEffect(Unit) { seeds.value = runCatching { io { PlanPresetRepo.ensure()?.hooks } }.getOrNull().orEmpty() }
    val content = RecordHookBottomSheetContent(
        initial != null, title, detail, planted, due, kind, priority, readerQuestion, plannedState, currentChapter, initial, scope,
        onSubmit = { t, d, p, du, k, q, pr, status ->
            io {
                // A new hook sends the chosen status; an edit does not send one, so editing never
                // moves a hook between states. A planted chapter of 0 or less is sent as null,
                // while the due chapter is passed on unchanged.
                if (initial == null) Api.createStoryHook(wsId, t, d, plantedChapter = p?.takeIf { it > 0 }, dueChapter = du,
                    kind = k, readerQuestion = q, priority = pr, status = status)
                else Api.updateStoryHook(initial.id, t, d, plantedChapter = p?.takeIf { it > 0 }, dueChapter = du,
                    kind = k, readerQuestion = q, priority = pr)
            }
            Snack.show(if (initial == null) "已记入「$t」" else "已保存「$t」")
            onSaved()
        },
        onDismiss = onDismiss, savingState = saving, templateValuesState = templateValues, errorTextState = errorText,
        hookSeedsState = seeds, hookPickOpenState = pickOpen,
    )
    // content is called with this Column's scope as its receiver.
    Column { content(this) }
    // Picking an idea copies its title, detail, kind and reader question into the form and closes
    // the picker. The chapters and priority keep their current values.
    if (pickOpen.value) AlertDialog(
        onDismissRequest = { pickOpen.value = false },
        confirmButton = { TextButton(onClick = { pickOpen.value = false }) { Text("关闭") } },
        title = { Text("伏笔点子") },
        text = {
            LazyColumn {
                items(seeds.value) { s ->
                    TextButton(onClick = {
                        title.value = s.title; detail.value = s.detail; kind.value = s.kind
                        readerQuestion.value = s.readerQuestion; pickOpen.value = false
                    }) { Text(s.title) }
                }
            }
        },
    )
}
