/*
 * Detail screen for one annotation: it loads the annotation, its replies and its timeline events
 * into per-screen state, keeps them current through a realtime collector, and offers editing,
 * deletion, retry, cancel and reply. Every action runs through runAnnotationAction, which ignores
 * calls while busy, runs the request, and then reloads with refresh set so the page keeps its
 * content instead of showing the full-page spinner. loadAnnotationDetail sends load errors to the
 * page message while nothing is loaded yet, and to a toast once an annotation is on screen.
 * Timeline merges replies and events by parsed time.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 批注详情：批注卡、任务状态、回复与事件时间线、底部回复框；菜单里看事件、编辑、删除。 */
@Composable
fun AnnotationDetailScreen(annId: String, nav: Nav) {
    // This scope is tied to the composition, so coroutines launched from the screen's handlers are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // State keyed on annId starts fresh when the screen switches to another annotation. Unkeyed
    // flags such as loading, busy and the dialog toggles carry over.
    val ann = remember(annId) { mutableStateOf<AnnotationInfo?>(null) }
    val replies = remember(annId) { mutableStateOf<List<ReplyInfo>>(emptyList()) }
    val timelineEvents = remember(annId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the "读不到这条批注" fallback.
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val liveProgress = remember(annId) { mutableStateOf<String?>(null) }
    val agentChoice = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val relocating = remember { mutableStateOf(false) }
    val newStart = remember { mutableStateOf<String?>(null) }
    val newEnd = remember { mutableStateOf<String?>(null) }
    val commentOnly = remember { mutableStateOf(false) }
    val replyModel = remember { mutableStateOf<String?>(null) }
    val replyModelLabel = remember { mutableStateOf<String?>(null) }
    val showReplyModelPicker = remember { mutableStateOf(false) }
    val showSkillPicker = remember { mutableStateOf(false) }
    val skillSel = remember { mutableStateOf<Set<String>>(emptySet()) }
    val replyText = remember { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }
    val showEvents = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    // Empty until the annotation loads. The holder always reflects the latest value, so effects
    // that captured it read the current workspace id.
    val latestWorkspaceId = rememberUpdatedState(ann.value?.workspaceId.orEmpty())
    var desktop by remember { mutableStateOf<DesktopAgentState?>(null) }

    // Initial load. The realtime collector runs in its own effect, and both restart when annId
    // changes.
    LaunchedEffect(annId) { loadAnnotationDetail(scope, loading, annId, ann, replies, timelineEvents, loadError, toast) }
    LaunchedEffect(annId) {
        Realtime.events.collect(
            AnnotationRealtimeCollector(annId, scope, loading, ann, replies, timelineEvents, loadError, toast, liveProgress),
        )
    }
    // The disposable receives the updated-state holder, so on disposal it can see the workspace id
    // as it is then, not as it was at first composition.
    DisposableEffect(annId) { AnnotationEditingDisposable(annId, latestWorkspaceId) }
    LaunchedEffect(toast.value) { annotationDetailToastEffect(toast) }
    // Keyed on the workspace id, so the desktop agent is fetched once the annotation arrives and
    // again only if the workspace changes.
    LaunchedEffect(latestWorkspaceId.value) {
        // An empty id (annotation not loaded yet) skips the fetch.
        val ws = latestWorkspaceId.value.ifEmpty { return@LaunchedEffect }
        // Any failure while loading or parsing sets desktop to null, which the model picker
        // receives as its first argument.
        desktop = runCatching { parseDesktopAgent(io { loadDesktopAgent(ws) }, false) }.getOrNull()
    }
    // 失败卡片上的两个按钮：原样重新排队，或换个助手再来。
    LaunchedEffect(agentChoice.value) {
        // A null choice means no button was pressed, and the effect does nothing.
        val (choice, _) = agentChoice.value ?: return@LaunchedEffect
        // Clearing the choice at once makes a later press of the same button change the key again
        // and rerun this effect.
        agentChoice.value = null
        // "retry" queues the same dispatch again through the shared action path; any other choice
        // opens the model picker for a full (not comment-only) reply.
        if (choice == "retry") {
            scope.runAnnotationAction(busy, toast, loading, annId, ann, replies, timelineEvents, loadError) { Api.dispatchToAgent(annId) }
        } else {
            commentOnly.value = false
            showReplyModelPicker.value = true
        }
    }
    // Opens the reader at the annotation's file and start line.
    val openSource: (AnnotationInfo) -> Unit = { a -> nav.go(Screen.Reader(a.workspaceId, a.fileId, a.filePath, a.startLine)) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { nav.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MelvaNiaTheme.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                // The "#shortId" suffix is added only when the short id is present and non-empty.
                Text(
                    "批注" + (ann.value?.shortId?.takeIf { it.isNotEmpty() }?.let { " #$it" } ?: ""),
                    color = MelvaNiaTheme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                )
                // AnnotationSubtitle returns a composable that is invoked right away.
                ann.value?.let { AnnotationSubtitle(it)() }
            }
            Box {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Filled.MoreVert, "更多", tint = MelvaNiaTheme.textSecondary)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The menu content is built first and then called with the DropdownMenu's
                    // scope.
                    AnnotationDetailMenuContent(menuOpen, showEvents, showEdit, showDeleteConfirm)(this)
                }
            }
        }
        val info = ann.value
        // Until an annotation is loaded, the body shows either the spinner or the load error, with
        // a fallback text. return@Column then skips the cards and the reply bar.
        if (info == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                if (loading.value) CircularProgressIndicator(color = MelvaNiaTheme.primary)
                else Text(loadError.value ?: "读不到这条批注", color = MelvaNiaTheme.textSecondary)
            }
            return@Column
        }
        // agentActive selects the status card colour and is passed to the content, status card and
        // reply bar.
        val agentActive = info.agentStatus in AGENT_ACTIVE_STATES
        val hasAgentReply = replies.value.any { it.authorKind == "agent" }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Saving sends only what changed: the update call runs when body or priority differs
            // and setStatus when status differs. The form closes only if both succeed, because the
            // close is inside the action block.
            if (showEdit.value) EditAnnotationForm(info, busy, { showEdit.value = false }) { body, priority, status ->
                scope.runAnnotationAction(busy, toast, loading, annId, ann, replies, timelineEvents, loadError) {
                    if (body != info.body || priority != info.priority) Api.updateAnnotation(annId, body = body, priority = priority)
                    if (status != info.status) Api.setStatus(annId, status)
                    showEdit.value = false
                }
            }
            Surface(shape = RoundedCornerShape(16.dp), color = MelvaNiaTheme.surfaceDark, border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
                Column {
                    // Content() is a member of AnnotationDetailContent, so it is called inside
                    // that object's scope.
                    with(
                        AnnotationDetailContent(
                            info, agentActive, annId, scope, { ws, id, path -> nav.go(Screen.Editor(ws, id, path)) },
                            relocating, newStart, newEnd, busy, toast, loading, ann, replies, timelineEvents, loadError,
                            liveProgress, agentChoice, openSource,
                        ),
                    ) { Content() }
                }
            }
            // The status card appears only when the annotation has an agent task.
            if (info.agentTaskId != null) {
                // Both "failed" and "dead" count as failure.
                val isFailed = info.agentStatus == "failed" || info.agentStatus == "dead"
                val isCancelled = info.agentStatus == "cancelled"
                // An active agent wins over the other states. Any status that is not active,
                // failed, dead or cancelled, including "succeeded", gets the emerald colour.
                val ink = when {
                    agentActive -> MelvaNiaTheme.cyan
                    isFailed -> MelvaNiaTheme.rose
                    isCancelled -> MelvaNiaTheme.amber
                    else -> MelvaNiaTheme.emeraldInk
                }
                Surface(shape = RoundedCornerShape(14.dp), color = ink.copy(alpha = 0.08f), border = BorderStroke(1.dp, ink.copy(alpha = 0.3f))) {
                    AnnotationDetailStatusContent(
                        info.agentStatus == "succeeded", isFailed, isCancelled, openSource, info, agentActive, ink, scope,
                        annId, hasAgentReply, loading, ann, replies, timelineEvents, loadError, toast,
                    )()
                }
            }
            // Events join the timeline only while the menu's events toggle is on; replies are
            // always shown.
            Timeline(replies.value, if (showEvents.value) timelineEvents.value else emptyList())
        }
        // The reply bar sits outside the scrolling column, so it stays at the bottom of the
        // screen.
        AnnotationReplyBar(
            agentActive, info, replies, commentOnly, replyModelLabel, replyModel, busy, showReplyModelPicker,
            showSkillPicker, skillSel, latestWorkspaceId, annId, replyText, scope, toast, loading, ann,
            timelineEvents, loadError,
        )()
    }

    // The dialogs follow the Column, so the return@Column above never hides them.
    if (showReplyModelPicker.value) {
        CloudAssistantPickerDialog(desktop, replyModel.value, { key ->
            replyModel.value = key
            // The label comes from the desktop models and is null when desktop is not loaded or
            // has no model with that key.
            replyModelLabel.value = desktop?.models?.firstOrNull { it.key == key }?.shortLabel
        }, { showReplyModelPicker.value = false })
    }
    if (showSkillPicker.value) SkillPickerDialog(skillSel) { showSkillPicker.value = false }
    if (showDeleteConfirm.value) {
        // While a delete is running, outside taps cannot dismiss the dialog and the confirm button
        // is disabled. On success, deleteAnnotation gets nav.back as its callback.
        AlertDialog(
            onDismissRequest = { if (!deleting.value) showDeleteConfirm.value = false },
            title = { Text("删除这条批注？") },
            text = { Text("批注和它的回复会一起删除，无法恢复。") },
            confirmButton = {
                TextButton(enabled = !deleting.value, onClick = {
                    deleting.value = true
                    scope.launch { deleteAnnotation(annId, { nav.back() }, showDeleteConfirm, deleting, toast) }
                }) { Text("删除", color = MelvaNiaTheme.rose) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** 读批注、回复和事件；refresh 为真时不再显示整页加载。 */
internal fun loadAnnotationDetail(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    annId: String,
    ann: MutableState<AnnotationInfo?>,
    replies: MutableState<List<ReplyInfo>>,
    timelineEvents: MutableState<List<JSONObject>>,
    loadError: MutableState<String?>,
    toast: MutableState<String?>,
    refresh: Boolean = false,
) {
    // Work is launched and not awaited, so callers return before the data arrives.
    scope.launch {
        // A refresh keeps the current content on screen instead of turning the whole page into the
        // spinner.
        if (!refresh) loading.value = true
        try {
            io { loadAnnotationAndReplies(annId, ann, replies, timelineEvents) }
            // A successful load clears any earlier page error.
            loadError.value = null
        } catch (e: Exception) {
            // Before anything has loaded, the error replaces the page body. Afterwards the content
            // stays and the error is shown as a toast.
            if (ann.value == null) loadError.value = friendlyError(e) else toast.value = friendlyError(e)
        }
        // Cleared after both success and failure.
        loading.value = false
    }
}

/** 详情页上的一次操作：忙时不重复，做完重读批注；失败时提示并调 onFail。 */
internal fun CoroutineScope.runAnnotationAction(
    busy: MutableState<Boolean>,
    toast: MutableState<String?>,
    loading: MutableState<Boolean>,
    annId: String,
    ann: MutableState<AnnotationInfo?>,
    replies: MutableState<List<ReplyInfo>>,
    timelineEvents: MutableState<List<JSONObject>>,
    loadError: MutableState<String?>,
    onFail: () -> Unit = {},
    block: suspend () -> Unit,
) {
    // A call made while another action is running returns at once, and onFail is not called for
    // it.
    if (busy.value) return
    // busy is set before launching, so a second call in the same frame already sees it.
    busy.value = true
    launch {
        try {
            io { block() }
            // The reload is launched as its own coroutine and handles its own errors, so a reload
            // failure never reaches the catch below or onFail. busy is cleared without waiting for
            // the reload.
            loadAnnotationDetail(this@runAnnotationAction, loading, annId, ann, replies, timelineEvents, loadError, toast, refresh = true)
        } catch (e: Exception) {
            // onFail runs before the toast is set, letting the caller roll back local state.
            onFail()
            toast.value = friendlyError(e)
        }
        busy.value = false
    }
}

/** 停掉这条批注上的助手任务，然后重读。 */
internal suspend fun cancelAgentTask(
    info: AnnotationInfo,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    annId: String,
    ann: MutableState<AnnotationInfo?>,
    replies: MutableState<List<ReplyInfo>>,
    timelineEvents: MutableState<List<JSONObject>>,
    loadError: MutableState<String?>,
    toast: MutableState<String?>,
    cancelling: MutableState<Boolean>,
) {
    try {
        // With no task id, the API call is skipped.
        io { Api.cancelAgentTask(info.agentTaskId ?: return@io) }
        toast.value = "任务已取消"
        loadAnnotationDetail(scope, loading, annId, ann, replies, timelineEvents, loadError, toast, refresh = true)
    } catch (e: Exception) {
        toast.value = "取消失败：" + friendlyError(e)
    }
    // Reset after both success and failure.
    cancelling.value = false
}

/**
 * "normal" and any unknown priority use the primary colour.
 */
internal fun priorityColor(priority: String): Color = when (priority) {
    "urgent" -> MelvaNiaTheme.rose
    "high" -> MelvaNiaTheme.amber
    "low" -> MelvaNiaTheme.textMuted
    else -> MelvaNiaTheme.primary
}

/** 「第 3 行」「第 3–8 行」；0-0（挂在整个文件上）为空。 */
fun lineRangeLabel(start: Int, end: Int): String = when {
    // (0, 0) gives "", the whole-file case.
    start <= 0 && end <= 0 -> ""
    // (3, 3) and (3, 1) both give "第 3 行"; (3, 8) gives "第 3–8 行". (0, 5) reaches the range branch
    // and gives "第 0–5 行".
    end <= start -> "第 $start 行"
    else -> "第 $start–$end 行"
}

@Composable
internal fun CancelTaskLabel(cancelling: MutableState<Boolean>) {
    Text(if (cancelling.value) "正在取消…" else "取消任务", color = MelvaNiaTheme.rose, fontSize = 12.sp)
}

@Composable
internal fun OpenSourceButtonContent(isSucceeded: Boolean) {
    Text(if (isSucceeded) "打开原文查看修改" else "打开原文", fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SkillButtonLabel(selected: Set<String>) {
    // Two selected skills show "技能 · 2".
    Text(if (selected.isEmpty()) "技能" else "技能 · ${selected.size}", fontSize = 12.sp)
}

/** 一键成书 / 按批连写 / 存量接入：按最后一条运行标记给出可做的动作，回复对应命令。 */
@Composable
internal fun EngineActions(
    workspaceId: String,
    writingDispatch: DispatchView,
    retryAnnotationAvailable: Boolean,
    openEditor: (String, String) -> Unit,
) {
    // Shows nothing when the dispatch has no annotation id or its status reply has no run marker.
    val annId = writingDispatch.annotationId ?: return
    val marker = WritingJobs.runMarker(writingDispatch.status?.reply) ?: return
    val scope = rememberCoroutineScope()
    // busy and the note are keyed on annId, so they reset for a different annotation.
    var busy by remember(annId) { mutableStateOf(false) }
    var note by remember(annId) { mutableStateOf("") }
    // send itself does not check busy; the buttons are disabled while busy instead. The note is
    // cleared only after the reply succeeds, so a failed redo keeps what the user typed. busy is
    // cleared on both paths.
    fun send(action: String) {
        busy = true
        scope.launch {
            try {
                io { Api.reply(annId, WritingJobs.command(action, note)) }
                note = ""
                writingDispatch.refresh()
            } catch (e: Exception) {
                Snack.show(friendlyError(e), true)
            }
            busy = false
        }
    }
    // "rerun" is kept only when retrying the annotation is available; all other marker actions
    // pass through.
    val actions = marker.actions.filter { it != "rerun" || retryAnnotationAvailable }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // For example, "进度 3/10" followed by the status label, or nothing when there is no status.
        Text("进度 ${marker.done}/${marker.total} · ${writingDispatch.status?.label.orEmpty()}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        // The note field appears only when "redo" is offered.
        if ("redo" in actions) {
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), placeholder = { Text("重做时想改什么", fontSize = 12.sp) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (a in actions) {
                // Any action name not listed here is labelled "放弃".
                val label = when (a) {
                    "confirm" -> "确认"; "redo" -> "重做"; "resume" -> "继续"
                    "rerun" -> "重新执行"; "skip" -> "跳过"; else -> "放弃"
                }
                // Redo also needs a non-blank note; the other actions only need the screen not to
                // be busy.
                OutlinedButton(onClick = { send(a) }, enabled = !busy && (a != "redo" || note.isNotBlank())) { Text(label, fontSize = 12.sp) }
            }
        }
    }
}

/** 回复和（打开时的）事件，按时间排在一条线上。 */
@Composable
private fun Timeline(replies: List<ReplyInfo>, events: List<JSONObject>) {
    // Replies get sequence numbers 0 to n-1 and events n onward. Sorting by time and then by
    // sequence puts entries with equal times in their original order, with replies first.
    val entries = (replies.mapIndexed { i, r -> TimelineEntry(r.createdAt, timeKey(r.createdAt), i, reply = r) } +
        events.mapIndexed { i, e ->
            val at = e.optString("createdAt")
            TimelineEntry(at, timeKey(at), replies.size + i, event = e)
        }).sortedWith(compareBy({ it.sortKey }, { it.seq }))
    // An empty timeline shows a placeholder, even when events are hidden.
    if (entries.isEmpty()) {
        Text("还没有回复", color = MelvaNiaTheme.textMuted, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        return
    }
    for (entry in entries) {
        val r = entry.reply
        // Each entry carries either a reply or an event. Replies get a full card and events a
        // single muted line.
        if (r != null) {
            Surface(shape = RoundedCornerShape(14.dp), color = MelvaNiaTheme.surfaceDark, modifier = Modifier.fillMaxWidth()) {
                Column { ConversationTurnCard(r, r.authorKind == "agent") }
            }
        } else entry.event?.let { e ->
            Text(
                "· ${eventText(e)}  ${fmtTime(entry.createdAt)}",
                color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp, modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
    }
}

/**
 * An unparseable time becomes Long.MAX_VALUE, so that entry sorts to the end.
 */
private fun timeKey(iso: String): Long = parseEventInstant(iso)?.toEpochMilli() ?: Long.MAX_VALUE

/** 事件的一句话说明。 */
private fun eventText(e: JSONObject): String {
    val from = e.optNullableString("fromValue")
    val to = e.optNullableString("toValue")
    // Unknown event types fall back to the first row that runLogOf builds from this single event,
    // and then to the raw type string.
    return when (val type = e.optString("eventType")) {
        "created" -> "创建了批注"
        "status_changed" -> "状态 ${from ?: "—"} → ${to ?: "—"}"
        "relocated" -> "重新锚定" + (to?.let { "到 $it" } ?: "")
        "edited" -> "修改了批注"
        "replied" -> "回复了"
        else -> runLogOf(listOf(e)).rows.firstOrNull()?.text ?: type
    }
}

/** 下一轮要带上的技能，多选。 */
@Composable
private fun SkillPickerDialog(selected: MutableState<Set<String>>, onDismiss: () -> Unit) {
    // A null list means the skills are still loading.
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Skills are fetched each time the dialog opens.
    LaunchedEffect(Unit) {
        try {
            val arr = io { Api.skills() }.optJSONArray("items")
            // Entries that are not objects are skipped. A skill without an "enabled" field counts
            // as enabled.
            items = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.filter { it.optBoolean("enabled", true) }
        } catch (e: Exception) {
            error = friendlyError(e)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择技能") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val list = items
                // An error takes precedence over the loading state, then the empty list, then the
                // list itself.
                when {
                    error != null -> Text(error.orEmpty(), color = MelvaNiaTheme.rose)
                    list == null -> CircularProgressIndicator()
                    list.isEmpty() -> Text("还没有可用的技能", color = MelvaNiaTheme.textSecondary)
                    else -> for (s in list) {
                        val id = s.optString("id")
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // Each tap toggles the id in the shared selection at once. "完成"
                                // only closes the dialog, because the changes are already applied.
                                selected.value = if (id in selected.value) selected.value - id else selected.value + id
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null, so the whole row's click handles the
                            // toggle.
                            Checkbox(checked = id in selected.value, onCheckedChange = null)
                            // The skill id is shown when it has no name.
                            Text(s.optString("name", id), color = MelvaNiaTheme.textPrimary)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
    )
}

/** 编辑批注：正文、优先级、状态。 */
@Composable
private fun EditAnnotationForm(a: AnnotationInfo, busy: MutableState<Boolean>, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    // Draft fields are keyed on the annotation id, so a reload of the same annotation does not
    // overwrite what the user is typing.
    var body by remember(a.id) { mutableStateOf(a.body) }
    var priority by remember(a.id) { mutableStateOf(a.priority) }
    var status by remember(a.id) { mutableStateOf(a.status) }
    Surface(shape = RoundedCornerShape(16.dp), color = MelvaNiaTheme.surfaceDark, border = BorderStroke(1.dp, MelvaNiaTheme.primary.copy(alpha = 0.4f))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("编辑批注", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), maxLines = 6)
            Text("优先级", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((v, label) in listOf("low" to "低", "normal" to "普通", "high" to "高", "urgent" to "紧急")) {
                    FilterChip(priority == v, { priority = v }, { Text(label) })
                }
            }
            Text("状态", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((v, label) in listOf("pending" to "待处理", "resolved" to "已解决", "rejected" to "不处理")) {
                    FilterChip(status == v, { status = v }, { Text(label) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save is disabled while another action runs and while the body is blank.
                Button(enabled = !busy.value && body.isNotBlank(), onClick = { onSave(body, priority, status) }) { Text("保存") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        }
    }
}
