package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Dispatches a writing job, tracks the system annotation it is attached to, and polls its status,
 * events and queue slots while it runs.
 */
@Composable
fun DispatchPanel(
    wsId: String,
    jobKey: String,
    kind: WritingJobKind,
    bookTitle: String,
    jobTitle: String,
    enabled: Boolean,
    disabledHint: String? = null,
    buttonLabel: String = "交给电脑端执行",
    preferChapter: Int? = null,
    suggestedModel: String? = null,
    allowEngineModelSelection: Boolean = true,
    buildPrompt: suspend () -> String,
    buildJob: ((String) -> WritingJobSpec)? = null,
    showModelPicker: Boolean = true,
    cloudTask: Boolean = false,
    localTask: Boolean = false,
    localTaskTitle: String = "交给电脑端检测",
    localTaskDescription: String =
        "使用电脑端的检测规则，只生成报告，不修改正文，也不消耗助手额度；下发占用一条批注。",
    statusLabel: ((JobStatus) -> String)? = null,
    sendWhileWaiting: Boolean = true,
    onStatus: (DispatchView) -> Unit = {},
    openAnnotation: (String) -> Unit,
    onFinished: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    extraActions: @Composable RowScope.() -> Unit = {},
    below: @Composable ColumnScope.(DispatchView) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var desktop by remember(wsId) { mutableStateOf<DesktopAgentState?>(null) }
    // These selections are keyed on wsId, jobKey and suggestedModel. Changing any of them resets
    // the choice to automatic preselection.
    var modelKey by remember(wsId, jobKey, suggestedModel) { mutableStateOf<String?>(null) }
    var engineModel by remember(wsId, jobKey, suggestedModel) {
        // Only SHORT starts from the suggested model. Other engine kinds start with null, which
        // means following the desktop's per-step routes.
        mutableStateOf<String?>(suggestedModel.takeIf { kind == WritingJobKind.SHORT })
    }
    var manuallyPicked by remember(wsId, jobKey, suggestedModel) { mutableStateOf(false) }
    var routeRead by remember(wsId, jobKey, suggestedModel) { mutableStateOf<Boolean?>(null) }
    // These kinds take a single engine model for the whole run instead of modelKey. SHORT counts
    // only when it runs on the desktop and selection is allowed.
    val engineKind = kind == WritingJobKind.ONECLICK || kind == WritingJobKind.BACKFILL ||
        kind == WritingJobKind.BATCH || (kind == WritingJobKind.SHORT && !cloudTask && allowEngineModelSelection)
    var showPicker by remember { mutableStateOf(false) }

    // 这个书写类任务最近一次挂在哪条系统批注上
    var annId by remember(jobKey) { mutableStateOf(Api.dispatchedJob(jobKey)) }
    var status by remember(jobKey) { mutableStateOf<JobStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on annId, so each dispatched job notifies onFinished at most once.
    var notified by remember(annId) { mutableStateOf(false) }

    // 任务事件流和现在播着的片段
    var events by remember(annId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var live by remember(annId) { mutableStateOf<String?>(null) }

    // 排队期间的计时和会话名额
    var queuedAt by remember(annId) { mutableStateOf<Long?>(null) }
    var slots by remember(annId) { mutableStateOf<SessionSlots?>(null) }
    var nowMs by remember(annId) { mutableLongStateOf(System.currentTimeMillis()) }
    var askCancel by remember(annId) { mutableStateOf(false) }
    var askRevoke by remember(annId) { mutableStateOf<SessionSlot?>(null) }

    // A null status means the job behind this annotation no longer exists, so annId is cleared,
    // which re-keys and resets every state and effect tied to it. Any exception keeps the previous
    // status and events unchanged.
    suspend fun refresh() {
        val id = annId ?: return
        try {
            val st = withContext(Dispatchers.IO) { Api.jobStatus(jobKey, id) }
            if (st == null) {
                annId = null
                status = null
                events = emptyList()
            } else {
                status = st
                events = withContext(Dispatchers.IO) { Api.jobEvents(id) }
            }
        } catch (e: Exception) {
            // 刷新失败时保留上次的状态
        }
    }

    // 每分钟刷新一次电脑端状态和可用助手
    LaunchedEffect(wsId, jobKey, suggestedModel) {
        while (true) {
            val desktopResp = try {
                withContext(Dispatchers.IO) { fetchDesktop(wsId) }
            } catch (e: Exception) {
                null
            }
            val state = parseDesktopAgent(desktopResp, kind == WritingJobKind.BOOK_COVER)
            if (state == null) {
                // A failed or unparsable fetch keeps the last known state. Only the first failure
                // installs an offline placeholder with no models, so desktop stops being null.
                if (desktop == null) desktop = DesktopAgentState(false, null, false, false, emptyList(), null)
            } else {
                desktop = state
                val stage = if (!localTask && showModelPicker) getRouteStage(kind) else null
                // 没有指定模型时，按电脑端的助手分工预选
                val routes = if (stage != null && suggestedModel == null) {
                    try {
                        CockpitReader.read(wsId)?.let { JSONObject(it).optJSONObject("assistantRoutes") }
                    } catch (e: Exception) {
                        null
                    }
                } else null
                val preferred = suggestedModel ?: stage?.let { key ->
                    routes?.optString(key)?.takeIf { it.isNotBlank() && it != "null" }
                }
                val list = if (kind == WritingJobKind.BOOK_COVER) {
                    state.models
                        .filter { it.source == "custom" || it.source == "custom-image" || it.source == "melvania-image" }
                        .sortedBy { it.source == "custom" }
                } else {
                    state.models
                }
                // routeRead is updated only when routes were actually looked up. It stays null
                // when a suggested model or no stage skips the lookup, which hides the
                // preselection hint.
                if (stage != null && suggestedModel == null) routeRead = routes != null
                // If the manually picked key is no longer offered, manual mode ends and the
                // preselection below runs again.
                if (list.none { it.key == modelKey }) manuallyPicked = false
                if (!manuallyPicked) {
                    // Covers take the first image model, and "custom" sorts last. Others try the
                    // route or suggested model if it is still offered, then the desktop default,
                    // then the first model. Example: if the route names "x" but the list is ["a",
                    // "b"] with default "b", the result is "b".
                    modelKey = if (kind == WritingJobKind.BOOK_COVER) {
                        list.firstOrNull()?.key
                    } else {
                        preferred?.takeIf { key -> list.any { it.key == key } }
                            ?: state.defaultKey
                            ?: list.firstOrNull()?.key
                    }
                }
                // Only non-SHORT kinds drop an engineModel that has disappeared. SHORT keeps it,
                // so missingShortModel can block sending and the hint can ask the user to change
                // it.
                if (kind != WritingJobKind.SHORT && state.models.none { it.key == engineModel }) engineModel = null
            }
            delay(60_000)
        }
    }

    LaunchedEffect(annId) {
        if (annId != null) refresh()
    }

    // 排队或执行中每 4 秒刷新一次
    val phase = status?.phase
    // The loop condition reads the captured phase. A phase change relaunches this effect, which is
    // what stops polling once the job leaves QUEUED or RUNNING.
    LaunchedEffect(annId, phase) {
        while (annId != null && (phase == JobPhase.QUEUED || phase == JobPhase.RUNNING)) {
            delay(4_000)
            refresh()
        }
    }

    // 实时事件
    LaunchedEffect(annId) {
        // Events for other annotations are ignored. Live text is replaced only when an event
        // carries it, and every matching event triggers a full refresh.
        Realtime.events.collect { event ->
            val id = annId ?: return@collect
            if (event.annotationId != id) return@collect
            event.liveText?.let { live = it }
            refresh()
        }
    }

    // Live text only belongs to a running job. DONE reports onFinished once, guarded by notified.
    LaunchedEffect(phase) {
        val id = annId
        if (phase != JobPhase.RUNNING) live = null
        if (phase == JobPhase.DONE && id != null && !notified) {
            notified = true
            onFinished(id)
        }
    }

    // 协程闭包里读 phase 要读最新值，别读旧值
    val phaseNow by rememberUpdatedState(phase)

    // queuedAt is set only on first entry, so the wait counter survives restarts while the job
    // stays queued. Leaving QUEUED clears both the timer and the slot snapshot.
    LaunchedEffect(annId, phase) {
        if (annId != null && phase == JobPhase.QUEUED) {
            if (queuedAt == null) queuedAt = System.currentTimeMillis()
        } else {
            queuedAt = null
            slots = null
            return@LaunchedEffect
        }
        // Ticks every 15 seconds. With the 30-second threshold, the first slot lookup happens on
        // the third tick, at about 30 seconds.
        while (phaseNow == JobPhase.QUEUED) {
            nowMs = System.currentTimeMillis()
            val startedAt = queuedAt ?: nowMs
            // 排队满 30 秒后才去查会话名额
            if ((nowMs - startedAt) / 1000 >= 30) {
                slots = try {
                    parseSessionSlots(withContext(Dispatchers.IO) { Api.sessionSlots() })
                } catch (e: Exception) {
                    // 保留上次成功的快照
                    slots
                }
            }
            delay(15_000)
        }
    }

    // A cloud task on a bound, online host ignores the desktop's blocked reason. Any other case
    // uses it as is.
    val blockedReason = desktop?.let { state ->
        if (cloudTask && state.hostBound && state.online) null else state.blockedReason
    }
    // 封面只用图片助手，自定义的排在后面
    val coverModels = if (kind == WritingJobKind.BOOK_COVER) {
        // sortedBy on a Boolean puts false first, so "custom" models end up after the image
        // sources.
        desktop?.models
            ?.filter { it.source == "custom" || it.source == "custom-image" || it.source == "melvania-image" }
            ?.sortedBy { it.source == "custom" }
            .orEmpty()
    } else {
        emptyList()
    }
    // The default key must be a cover model. Otherwise the first cover model is used, or null when
    // none is offered.
    val coverDesktop = desktop?.let { info ->
        val key = info.defaultKey?.takeIf { k -> coverModels.any { it.key == k } }
            ?: coverModels.firstOrNull()?.key
        info.copy(models = coverModels, defaultKey = key)
    }
    val active = phase == JobPhase.QUEUED || phase == JobPhase.RUNNING
    // Blocks sending only when a SHORT engine model is set but not offered by the desktop. A null
    // engineModel means following routes and is allowed.
    val missingShortModel = kind == WritingJobKind.SHORT && engineKind && engineModel != null &&
        desktop?.models?.none { it.key == engineModel } == true
    // True whenever no cover model matches modelKey, including an empty cover list or a null
    // modelKey.
    val missingCoverModel = kind == WritingJobKind.BOOK_COVER && coverModels.none { it.key == modelKey }
    // 没有在线电脑、被拦下或选的助手不可用时，就下不了任务
    val canSend = enabled && !busy && !active && desktop != null && blockedReason == null &&
        !missingShortModel && !missingCoverModel
    // When sendWhileWaiting is false, the send row is hidden while the job is WAITING.
    val showsSend = sendWhileWaiting || phase != JobPhase.WAITING

    // Rechecks canSend because the button state can lag behind. status and notified are cleared
    // before annId is set, so the old job's status is never shown under the new id, and onFinished
    // can fire again for the new job.
    fun send() {
        if (!canSend) return
        scope.launch {
            busy = true
            error = null
            try {
                val prompt = buildPrompt()
                val spec = buildJob?.invoke(prompt)
                // Engine kinds send the per-job engineModel, where null means following the
                // desktop's routes. Other kinds send the picked modelKey.
                val model = if (engineKind) engineModel else modelKey
                val id = withContext(Dispatchers.IO) {
                    Api.dispatchWritingJob(
                        wsId, jobKey, kind, bookTitle, jobTitle, prompt, spec, model, preferChapter,
                        localTask, cloudTask, desktop?.hostName,
                    )
                }
                status = null
                notified = false
                annId = id
            } catch (e: Exception) {
                error = e.message ?: "下发失败"
            } finally {
                busy = false
            }
        }
    }

    // Reports to the caller whenever the annotation or status changes, with a callback that
    // triggers a refresh.
    LaunchedEffect(annId, status) {
        onStatus(DispatchView(annId, status) { scope.launch { refresh() } })
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // 标题行，说明这是交接给电脑客户端的任务
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(MelvaNiaTheme.violet.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.SmartToy,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = MelvaNiaTheme.violet,
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        if (localTask) localTaskTitle
                        else if (cloudTask) "交给云端助手写作" else "交给电脑端助手",
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.5.sp,
                        color = MelvaNiaTheme.textPrimary,
                    )
                    Text(
                        if (localTask) localTaskDescription
                        else if (cloudTask) "云端助手负责写作，托管电脑推进各个步骤，做完回这里看结果。"
                        else "任务会下发到托管这本书的电脑，在它的文件夹里执行，完成后可在这里查看结果",
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                        color = MelvaNiaTheme.textSecondary,
                    )
                }
            }

            DispatchTargetRow(wsId)

            if (localTask || cloudTask) {
                blockedReason?.let { Text(it, fontSize = 12.sp, color = MelvaNiaTheme.amber) }
            } else if (showModelPicker) {
                // 选助手
                if (kind == WritingJobKind.BOOK_COVER && desktop != null && blockedReason == null && coverModels.isEmpty()) {
                    Text(
                        "暂时没有可用的图片助手。请在电脑端同步云端助手，或连接支持图片生成的自有服务。",
                        fontSize = 12.sp, lineHeight = 17.sp, color = MelvaNiaTheme.amber,
                    )
                } else {
                    CloudAssistantCard(
                        if (kind == WritingJobKind.BOOK_COVER) coverDesktop else desktop,
                        modelKey,
                        { showPicker = true },
                        kind == WritingJobKind.BOOK_COVER,
                    )
                }
                // Shown only while preselection is automatic and a route lookup has been
                // attempted.
                if (getRouteStage(kind) != null && suggestedModel == null && !manuallyPicked && routeRead != null) {
                    Text(
                        if (routeRead == true) "已按最近同步的电脑端分工或默认助手预选，可更换。"
                        else "暂未读取电脑端分工，当前使用默认助手；可手动选择。",
                        fontSize = 11.sp,
                        color = MelvaNiaTheme.textSecondary,
                    )
                }
            } else {
                val picked = engineModel?.let { k -> desktop?.models?.firstOrNull { it.key == k } }
                val hostName = desktop?.hostName ?: "托管电脑"
                val hint = when {
                    kind == WritingJobKind.SHORT && !allowEngineModelSelection ->
                        "连接已有进度，沿用之前选择的写作助手。"
                    kind == WritingJobKind.SHORT && picked != null ->
                        "写作用「${picked.shortLabel}」；交叉审核可以另选。"
                    kind == WritingJobKind.SHORT && engineModel != null ->
                        "已选的写作助手暂不可用，请更换助手或改回分工。"
                    picked != null ->
                        "这次每一步都用「${picked.shortLabel}」（不看电脑端的助手分工）。"
                    kind == WritingJobKind.SHORT ->
                        "按电脑端各步骤的助手分工；也可以指定一位助手负责短篇写作。"
                    kind == WritingJobKind.BATCH ->
                        "按电脑端各步的助手分工（写正文 / 审稿 / 修订 / 章节结算；没配就用电脑端的默认助手）。"
                    else ->
                        "按电脑端「立项规划」的助手分工（没配就用电脑端的默认助手）。"
                }
                Text(
                    "在「$hostName」上执行；$hint" + (desktop?.blockedReason?.let { "\n$it" } ?: ""),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    color = if (desktop?.blockedReason != null) MelvaNiaTheme.amber else MelvaNiaTheme.textSecondary,
                )
                // The override buttons appear only when the desktop is unblocked and offers
                // models. They are disabled while a job is active.
                if (engineKind && desktop?.blockedReason == null && desktop?.models?.isNotEmpty() == true) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { showPicker = true }, enabled = !active) {
                            Text(
                                if (picked != null) "更换助手"
                                else if (kind == WritingJobKind.SHORT) "指定写作助手" else "指定一位助手",
                                fontSize = 12.sp,
                            )
                        }
                        if (engineModel != null) {
                            TextButton(onClick = { engineModel = null }, enabled = !active) {
                                Text("改回分工", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            if (showPicker) {
                CloudAssistantPickerDialog(
                    if (kind == WritingJobKind.BOOK_COVER) coverDesktop else desktop,
                    if (showModelPicker) modelKey
                    else engineModel ?: if (kind == WritingJobKind.SHORT) "__follow__" else null,
                    { key: String ->
                        if (showModelPicker) {
                            modelKey = key
                            manuallyPicked = true
                        } else {
                            engineModel = key
                        }
                    },
                    { showPicker = false },
                    kind == WritingJobKind.BOOK_COVER,
                )
            }

            if (!enabled && disabledHint != null) {
                Text(disabledHint, fontSize = 12.sp, lineHeight = 17.sp, color = MelvaNiaTheme.amber)
            }
            error?.let { Text(it, fontSize = 12.sp, lineHeight = 17.sp, color = MelvaNiaTheme.rose) }

            if (showsSend) Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                extraActions()
                Button(
                    onClick = { send() },
                    enabled = canSend,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primaryIndigo, contentColor = Color.White),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        when {
                            busy -> "下发中…"
                            active -> if (phase == JobPhase.QUEUED) "排队中…" else "执行中…"
                            else -> buttonLabel
                        }
                    )
                }
            }

            status?.let { st ->
                val tone = when (st.phase) {
                    JobPhase.DONE -> MelvaNiaTheme.emeraldInk
                    JobPhase.FAILED -> MelvaNiaTheme.rose
                    JobPhase.WAITING -> MelvaNiaTheme.amber
                    else -> MelvaNiaTheme.primaryIndigo
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = tone.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, tone.copy(alpha = 0.25f)),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            statusLabel?.invoke(st) ?: st.label,
                            color = tone,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (st.phase == JobPhase.QUEUED) {
                            // Counted in whole seconds from when queuing was first seen in this
                            // panel.
                            val waited = (nowMs - (queuedAt ?: nowMs)) / 1000
                            Text("已排队 $waited 秒", fontSize = 11.sp, color = MelvaNiaTheme.textSecondary)
                            slots?.sessions?.forEach { slot ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        sessionKindLabel(slot.kind),
                                        modifier = Modifier.weight(1f),
                                        fontSize = 11.sp,
                                        color = MelvaNiaTheme.textSecondary,
                                    )
                                    TextButton(onClick = { askRevoke = slot }) { Text("结束") }
                                }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            annId?.let { id ->
                                TextButton(onClick = { openAnnotation(id) }) { Text("查看批注") }
                            }
                            if (st.phase == JobPhase.QUEUED || st.phase == JobPhase.RUNNING) {
                                TextButton(onClick = { askCancel = true }) { Text("取消任务") }
                            }
                        }
                    }
                }
                RunLogCard(runLogOf(events), live, active, queued = phase == JobPhase.QUEUED)
            }

            below(DispatchView(annId, status) { scope.launch { refresh() } })
        }
    }

    // Confirming does nothing if the status has no agent task id.
    if (askCancel) {
        AlertDialog(
            onDismissRequest = { askCancel = false },
            confirmButton = {
                TextButton(onClick = {
                    askCancel = false
                    status?.agentTaskId?.let { taskId ->
                        scope.launch {
                            // A failed cancel is ignored, but refresh still runs so the shown
                            // status catches up.
                            runCatching { withContext(Dispatchers.IO) { Api.cancelAgentTask(taskId) } }
                            refresh()
                        }
                    }
                }) { Text("取消任务") }
            },
            dismissButton = { TextButton(onClick = { askCancel = false }) { Text("继续等待") } },
            title = { Text("取消这次任务？") },
            text = { Text("电脑端会停止这次任务。") },
        )
    }
    askRevoke?.let { slot ->
        AlertDialog(
            onDismissRequest = { askRevoke = null },
            confirmButton = {
                TextButton(onClick = {
                    askRevoke = null
                    scope.launch {
                        // A failed revoke is ignored. The slot list is re-read either way, and the
                        // last snapshot is kept if that read fails.
                        runCatching { withContext(Dispatchers.IO) { Api.revokeSession(slot) } }
                        slots = try {
                            parseSessionSlots(withContext(Dispatchers.IO) { Api.sessionSlots() })
                        } catch (e: Exception) {
                            slots
                        }
                    }
                }) { Text("结束") }
            },
            dismissButton = { TextButton(onClick = { askRevoke = null }) { Text("取消") } },
            title = { Text("结束这个会话？") },
            text = {
                Text(
                    "「" + sessionKindLabel(slot.kind) + (slot.deviceName?.let { "（$it）" } ?: "") +
                        "」会立刻停止，已经做完、写好的内容保留。名额空出来后，排队的任务会自动开始。"
                )
            },
        )
    }
}
