/*
 * Sends one-off writing jobs from the phone to a desktop agent and tracks them until they finish.
 * A job is an agent-assigned annotation on a carrier text file. `WritingDispatch` builds the job
 * body, picks the carrier (a scanned chapter, or else a breadth-first search of the tree), creates
 * the annotation and maps each polled annotation to a `JobStatus`. `DispatchPanel` is the Compose
 * UI around this. It reloads desktop agent state every minute and preselects a model. It polls the
 * job every 4 seconds while queued or running, follows realtime events, and after 30 seconds in
 * the queue fetches session slots for a hint. Sending goes through `dispatchPanelSend`, which
 * writes the new annotation id into state shared with the panel, and that restarts every effect
 * keyed on it.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Remote writing jobs sent from the phone.
 *
 * A job is created as a task annotation on an existing text file in the
 * workspace (the carrier), which the desktop agent then claims and runs.
 * [pickCarrier] finds the carrier file, [dispatch] creates the annotation and
 * [status] polls it.
 */
object WritingDispatch {

    /**
     * Build the full instruction body for a job: a header line, the rules about
     * the carrier file, the trimmed request and, when a job spec is given, its
     * marker.
     */
    @Throws(JSONException::class)
    fun jobBody(
        kind: WritingJobKind,
        bookTitle: String,
        jobTitle: String,
        carrier: JobCarrier,
        prompt: String,
        job: WritingJobSpec? = null,
    ): String = buildString {
        // With a job spec the body ends with its marker; without one the body
        // stays a plain instruction.
        appendLine("【写作任务 · ${kind.label}】《$bookTitle》$jobTitle")
        // The carrier only exists because the task has to hang off some file;
        // the body names it and forbids editing it or any existing chapter.
        appendLine("这是作者在手机上下发的一次性写作任务，请在这个空间的文件夹里直接执行，不要再向作者提问。")
        // Only the file name is shown, so "书/第3章.md" becomes "第3章.md"; a path with no '/' is shown
        // whole.
        append("这条任务挂在「${carrier.path.substringAfterLast('/')}」上，只是因为任务必须落在一个文件上——")
        appendLine("不要修改这个文件，也不要改动任何已有的正文章节；只创建或覆盖下面点名的结果文件。")
        appendLine()
        // The prompt is trimmed so that the two `appendLine` calls below leave exactly one blank
        // line between its last line and the marker.
        append(prompt.trim())
        // With no job spec the body ends right after the trimmed prompt, with no trailing newline.
        job?.let {
            appendLine()
            appendLine()
            append(WritingJobs.marker(it))
        }
    }

    /**
     * Pick a carrier: prefer the given chapter, then the highest-numbered scanned
     * chapter, then the first non-empty text file found breadth-first in the tree
     * (at most 12 folders). Runs IO.
     */
    suspend fun pickCarrier(wsId: String, preferChapter: Int?): JobCarrier? = withContext(Dispatchers.IO) {
        // The scan result is indexed by an Int chapter number, and its values carry `ch`, `nodeId`
        // and `path`.
        val scan = ChapterInference.scanFiles(wsId)
        // A preferred chapter missing from the scan falls back to the highest `ch`. For example,
        // preferring 5 when chapters 1, 2 and 7 were scanned picks 7.
        val pick = preferChapter?.let { scan[it] } ?: scan.values.maxByOrNull { it.ch }
        // A scanned chapter always wins, so the tree walk below runs only when the scan is empty.
        if (pick != null) return@withContext JobCarrier(pick.nodeId, pick.path)

        // No scanned chapter — find any text file in the tree.
        val queue = ArrayDeque<String>().apply { add("") }
        // `hops` counts directory listings, not depth, so at most 12 `Api.children` calls are made
        // however the folders nest.
        var hops = 0
        while (queue.isNotEmpty() && hops < 12) {
            // `removeFirst` on a FIFO queue gives breadth-first order: every folder at one level
            // is listed before any deeper one.
            val dir = queue.removeFirst(); hops += 1
            val arr = Api.children(wsId, dir)
            val subdirs = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: continue
                // Either form of the directory flag is accepted: a boolean `isDir` or a `type` of
                // "dir".
                val isDir = n.optBoolean("isDir") || n.optString("type") == "dir"
                val name = n.optString("name")
                if (isDir) {
                    // Hidden folders are never queued. Sub-folders are only collected here and are
                    // enqueued after the whole listing has been read.
                    if (!name.startsWith(".")) subdirs.add(n.optString("path"))
                } else if (isTextFileName(name) && !name.startsWith(".")) {
                    // A missing `size` reads as 0, so files that report no size are skipped along
                    // with empty ones. The first match ends the whole search.
                    if (n.optLong("size", 0) > 0) return@withContext JobCarrier(n.optString("id"), n.optString("path"))
                }
            }
            // Sub-folders join the back of the queue, behind folders already waiting from the same
            // level.
            queue.addAll(subdirs)
        }
        // No carrier after 12 listings; the caller in `dispatchPanelSend` then creates a notes
        // file instead.
        null
    }

    /**
     * Dispatch a built job to the host as a task annotation on [carrier].
     * Returns the annotation's ids and whether the host is online. Runs IO;
     * throws [ApiException] `NOT_DISPATCHED` when no agent task was created.
     */
    suspend fun dispatch(
        wsId: String,
        kind: WritingJobKind,
        bookTitle: String,
        jobTitle: String,
        prompt: String,
        carrier: JobCarrier,
        model: String?,
        job: WritingJobSpec? = null,
    ): DispatchedJob = withContext(Dispatchers.IO) {
        // The body is built before any network call, so a `JSONException` from it aborts the
        // dispatch before an annotation exists.
        val body = jobBody(kind, bookTitle, jobTitle, carrier, prompt, job)
        // Both line bounds are 0 and the task is assigned to the agent with the "desktop"
        // executor. The labels pair a fixed label with the kind's label.
        val res = Api.createAnnotation(
            fileId = carrier.nodeId,
            startLine = 0,
            endLine = 0,
            body = body,
            assignToAgent = true,
            priority = "normal",
            labels = listOf("写作任务", kind.label),
            executor = "desktop",
            model = model,
        )
        // The response wraps the annotation object in an `annotation` field.
        val ann = res.optJSONObject("annotation") ?: res
        // Success is judged only by the presence of an `agentTask` object in the response, not by
        // the annotation having been saved.
        val dispatched = res.optJSONObject("agentTask") != null
        if (!dispatched) {
            // An empty skip reason becomes null before lookup. When no label results, the message
            // ends with a "retry later" suffix instead of a reason.
            val why = agentSkipLabel(ann.optString("agentSkippedReason").ifEmpty { null })
            throw ApiException("NOT_DISPATCHED", "任务没有交给电脑端" + (why?.let { "：$it" } ?: "，请稍后重试"))
        }
        // A response without `hostOnline` is treated as online, so the panel shows the plain
        // queued text.
        DispatchedJob(ann.optString("id"), ann.optString("shortId"), res.optBoolean("hostOnline", true))
    }

    /**
     * Poll a job once: load the annotation, take the last non-blank agent reply
     * and derive the status from both.
     */
    suspend fun status(annotationId: String): JobStatus = withContext(Dispatchers.IO) {
        // Each call makes one network request; the panel decides how often to call it.
        val res = Api.annotation(annotationId)
        val a = AnnotationInfo(res)
        // A missing `replies` array is treated as empty, which leaves the last agent reply null.
        val replies = res.optJSONArray("replies") ?: JSONArray()
        var lastAgent: String? = null
        // Later replies overwrite earlier ones, so the newest non-blank agent reply wins. Replies
        // from other authors and blank agent replies never clear it.
        for (i in 0 until replies.length()) {
            val r = ReplyInfo(replies.getJSONObject(i))
            if (r.authorKind == "agent" && r.body.isNotBlank()) lastAgent = r.body.trim()
        }
        statusOf(a, lastAgent)
    }

    /**
     * Pure core of [status]: the phase + display summary from an annotation and
     * its last agent reply.
     */
    fun statusOf(a: AnnotationInfo, lastAgentReply: String?): JobStatus {
        // The marker is stripped and the rest is cut to 240 characters for the summary. If `strip`
        // returns null there is no summary, though `reply` below still holds the full text.
        val summary = summaryFrom(a, lastAgentReply?.let { WritingJobs.strip(it)?.take(240) })
        return summary.copy(
            reply = lastAgentReply,
            agentTaskId = a.agentTaskId,
            agentStatus = a.agentStatus,
        )
    }

    /**
     * The checks run in order and the first match decides. Each special case must stay above the
     * generic `when`, or a broader branch would catch it first.
     */
    private fun summaryFrom(a: AnnotationInfo, summaryFromAgentReply: String?): JobStatus {
        // An annotation in `waiting_user` is WAITING whatever the agent status says.
        if (a.status == "waiting_user") return JobStatus(JobPhase.WAITING, "助手在等你回复", summaryFromAgentReply)
        // A succeeded task on a still-pending annotation: the instruction was
        // saved but has to be dispatched again.
        if (a.status == "pending" && a.agentStatus == "succeeded") {
            return JobStatus(JobPhase.WAITING, "指令已保存，等待重新下发", "请检查电脑是否在线，然后重试。")
        }
        // A queued task that still carries an error is shown as waiting for an automatic retry,
        // with the error as detail. Without this check the plain "queued" branch would hide it.
        if (a.agentStatus == "queued" && !a.agentError.isNullOrBlank()) {
            return JobStatus(JobPhase.QUEUED, "上一次没做成，排队等自动重试", assistantDisplayText(a.agentError))
        }
        return when {
            a.agentStatus == "queued" -> JobStatus(JobPhase.QUEUED, "已下发，等电脑端领取")
            a.agentStatus == "claimed" || a.agentStatus == "running" -> JobStatus(JobPhase.RUNNING, "电脑端处理中")
            // A resolved annotation counts as DONE even when the agent status is null or something
            // else.
            a.agentStatus == "succeeded" || a.status == "resolved" ->
                JobStatus(JobPhase.DONE, "电脑端已完成", summaryFromAgentReply)
            // A rejected annotation also fails. Only "cancelled" gets the cancelled label, and the
            // detail is the agent error or, without one, the label for the agent status.
            a.agentStatus == "failed" || a.agentStatus == "dead" || a.agentStatus == "cancelled" || a.status == "rejected" -> {
                val label = if (a.agentStatus == "cancelled") "任务已取消" else "任务失败"
                JobStatus(JobPhase.FAILED, label, a.agentError?.let { assistantDisplayText(it) } ?: agentStatusLabel(a.agentStatus))
            }
            else -> JobStatus(JobPhase.QUEUED, "已下发，等电脑端领取")
        }
    }
}

/** Stage name for a writing job kind; null when the kind has none. */
private val WritingJobKind.routeStage: String?
    get() = when (this) {
        // The stage names are keys into the desktop's `assistantRoutes` object read in
        // `DispatchPanel`. Kinds mapped to null get no route preselection and no route hint line.
        WritingJobKind.IDEATE, WritingJobKind.SEGMENT_PLAN, WritingJobKind.PLAN_STEP,
        WritingJobKind.ANCHOR, WritingJobKind.GROWTH,
        WritingJobKind.HOOK_PLAN_GENERATE -> "plan"
        WritingJobKind.STRUCTURE_STUDY, WritingJobKind.STYLE_STUDY -> "distill"
        WritingJobKind.PERSONA_STUDY -> "persona"
        WritingJobKind.PREFERENCE_STUDY -> "revise"
        WritingJobKind.SETTLE -> "settle"
        WritingJobKind.HOOK_PLAN_CHECK -> "audit"
        WritingJobKind.REBUILD_ANALYSIS -> "rebuild"
        WritingJobKind.RADAR, WritingJobKind.SHORT_RADAR -> "radar"
        else -> null
    }

/**
 * Read a workspace file's text, one line per stored line.
 * Null when no non-directory node of that name exists at the path.
 */
suspend fun readWorkspaceText(wsId: String, path: String): String? =
    withContext(Dispatchers.IO) {
        // A path with no '/' has the root ("") as its parent, and the whole path is the name.
        val parent = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        val kids = Api.children(wsId, parent, name)
        // Only an exact name match whose `type` is not "dir" counts; the first such entry is used.
        val id = (0 until kids.length()).asSequence()
            .mapNotNull { kids.optJSONObject(it) }
            .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
            ?.optString("id").orEmpty()
        // Null here means no such file, as opposed to an existing file with no lines, which yields
        // "".
        if (id.isEmpty()) return@withContext null
        // A missing `lines` array reads as an empty file.
        val lines = Api.nodeTextAll(id).optJSONArray("lines") ?: org.json.JSONArray()
        buildString {
            for (i in 0 until lines.length()) {
                // Every line gets a trailing '\n', including the last, and a line without text
                // becomes empty. For example, lines "a" and "b" give "a\nb\n".
                append(lines.optJSONObject(i)?.optString("text").orEmpty()).append('\n')
            }
        }
    }

/** Session slots JSON → SessionSlots (null when the input is null). */
fun parseSessionSlots(j: JSONObject?): SessionSlots? {
    if (j == null) return null
    // A missing `active` array yields no sessions rather than null.
    val arr = j.optJSONArray("active") ?: org.json.JSONArray()
    // Entries that are not objects are dropped first; sessions with an empty `sessionId` are
    // dropped after mapping.
    val active = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
        SessionSlot(
            id = it.optString("sessionId"),
            kind = it.optString("kind"),
            deviceName = optNullableString(it, "deviceName"),
            startedAt = optNullableString(it, "startedAt"),
        )
    }.filter { it.id.isNotEmpty() }
    // A missing `limit` yields -1, and so does a value `optInt` cannot read as a number.
    return SessionSlots(
        limit = if (j.has("limit")) j.optInt("limit", -1) else -1,
        active = active,
    )
}

/** User-facing name for the kinds of sessions that hold a quota slot. */
fun sessionKindLabel(kind: String): String = when (kind) {
    "mobile_agent" -> "手机上的云端助手"
    "desktop_chat" -> "电脑端的云端助手对话"
    "cloud_writer" -> "云端写作"
    "annotation_task" -> "手机 / 网页下发的任务"
    else -> "云端助手"
}

/**
 * Queued-too-long hint: once a job has been queued for at least
 * QUEUE_HINT_AFTER_SECONDS, explain why it is still waiting — all slots
 * taken (with the limit and the count in use), or the desktop has not
 * picked it up yet. Null = show nothing yet.
 */
fun queueHint(queuedSeconds: Long, slots: SessionSlots?): String? {
    // No hint before 30 seconds: at 29 seconds this returns null, at 30 it goes on.
    if (queuedSeconds < QUEUE_HINT_AFTER_SECONDS) return null
    // The slot message wins whenever a slot snapshot reports itself full, even after many minutes
    // in the queue.
    if (slots != null && slots.full) {
        return "云端助手名额已满（套餐上限 ${slots.limit} 个，正在占用 ${slots.active.size} " +
            "个）：这条任务在排队，等其中一个做完会自动开始；也可以结束其中一个。"
    }
    // Integer division: 45 seconds gives 0 minutes and the "a while" text, while 90 seconds gives
    // "1 分钟".
    val mins = queuedSeconds / 60
    return if (mins >= 1) {
        "已排队 $mins 分钟，电脑端还没领取。请确认电脑上的青羽在运行并保持登录" +
            "（窗口关掉也没关系，会自动在后台打开）；也可以取消这次下发重新来。"
    } else {
        "已排队一会儿，电脑端还没领取。请确认电脑上的青羽在运行并保持登录" +
            "（窗口关掉也没关系，会自动在后台打开）；也可以取消这次下发重新来。"
    }
}

/**
 * Also gates the session-slot fetch in `DispatchPanel`, so the hint and the slot data appear at
 * the same threshold.
 */
const val QUEUE_HINT_AFTER_SECONDS = 30L

/**
 * The panel keeps all job state itself, and `jobKey` selects which remembered annotation it
 * resumes. `buildPrompt` runs only on send, and a blank prompt sends nothing. `onStatus` and
 * `below` both get a `DispatchView` whose callback forces a refresh. `localTask` and `cloudTask`
 * send no model, and `showModelPicker` switches between choosing one assistant and overriding the
 * engine model.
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
    // Desktop state is kept per workspace and survives job changes. Null means it has not loaded
    // yet, which also blocks sending.
    val desktopState = remember(wsId) { mutableStateOf<DesktopAgentState?>(null) }
    var desktop by desktopState
    // Model choices reset whenever the workspace, job or suggested model changes.
    val modelKeyState = remember(wsId, jobKey, suggestedModel) { mutableStateOf<String?>(null) }
    var modelKey by modelKeyState
    val engineModelState = remember(wsId, jobKey, suggestedModel) {
        // Only SHORT jobs start with the suggested model as their engine model; every other kind
        // starts with none.
        mutableStateOf<String?>(suggestedModel.takeIf { kind == WritingJobKind.SHORT })
    }
    var engineModel by engineModelState
    var manuallyPicked by remember(wsId, jobKey, suggestedModel) { mutableStateOf(false) }
    var routeRead by remember(wsId, jobKey, suggestedModel) { mutableStateOf<Boolean?>(null) }
    // For engine kinds the picker sets one model for all steps instead of following the desktop's
    // per-step routes. SHORT is one only when it is not a cloud task and selection is allowed.
    val engineKind = kind == WritingJobKind.ONECLICK || kind == WritingJobKind.BACKFILL ||
        kind == WritingJobKind.BATCH || (kind == WritingJobKind.SHORT && !cloudTask && allowEngineModelSelection)
    var showPicker by remember { mutableStateOf(false) }

    // 这个书写类任务最近一次挂在哪条系统批注上
    val annIdState = remember(jobKey) { mutableStateOf(Api.dispatchedJob(jobKey)) }
    var annId by annIdState
    val statusState = remember(jobKey) { mutableStateOf<JobStatus?>(null) }
    var status by statusState
    // Busy and error are not keyed, so they survive job and annotation changes.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Keyed by `annId`, so each new annotation can fire `onFinished` once.
    val notifiedState = remember(annId) { mutableStateOf(false) }
    var notified by notifiedState

    // 任务事件流和现在播着的片段
    val eventsState = remember(annId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val events by eventsState
    val liveState = remember(annId) { mutableStateOf<String?>(null) }
    var live by liveState

    // 排队期间的计时和会话名额
    val queuedAtState = remember(annId) { mutableStateOf<Long?>(null) }
    var queuedAt by queuedAtState
    val slotsState = remember(annId) { mutableStateOf<SessionSlots?>(null) }
    var slots by slotsState
    // Updated by the queue loop so the status card can show elapsed queue time.
    val nowMsState = remember(annId) { mutableLongStateOf(System.currentTimeMillis()) }
    var nowMs by nowMsState
    val askCancelState = remember(annId) { mutableStateOf(false) }
    var askCancel by askCancelState
    val askRevokeState = remember(annId) { mutableStateOf<SessionSlot?>(null) }
    var askRevoke by askRevokeState

    // All job polling goes through this one function, which writes into the shared state holders.
    suspend fun refresh() = dispatchPanelRefreshJob(jobKey, annIdState, statusState, eventsState)

    // 每分钟刷新一次电脑端状态和可用助手
    LaunchedEffect(wsId, jobKey, suggestedModel) {
        // Runs until the keys change or the panel leaves composition. A failed load passes null to
        // `parseDesktopAgent`.
        while (true) {
            val desktopResp = try {
                withContext(Dispatchers.IO) { loadDesktopAgent(wsId) }
            } catch (e: Exception) {
                null
            }
            val state = parseDesktopAgent(desktopResp, kind == WritingJobKind.BOOK_COVER)
            // A failed load keeps the last known desktop state. The placeholder is used only when
            // nothing has loaded yet.
            if (state == null) {
                if (desktop == null) desktop = DesktopAgentState(false, null, false, false, emptyList(), null)
            } else {
                desktop = state
                // Route preselection applies only when the assistant picker is shown and this is
                // not a local task.
                val stage = if (!localTask && showModelPicker) kind.routeStage else null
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
                // Cover jobs keep only image-capable sources. `sortedBy` on a boolean puts false
                // first, so "custom" sources go last.
                val list = if (kind == WritingJobKind.BOOK_COVER) {
                    state.models
                        .filter { it.source == "custom" || it.source == "custom-image" || it.source == "melvania-image" }
                        .sortedBy { it.source == "custom" }
                } else {
                    state.models
                }
                // Records whether routes were read, which chooses the hint text under the
                // assistant card.
                if (stage != null && suggestedModel == null) routeRead = routes != null
                // If the chosen model is no longer offered, the manual flag drops so preselection
                // takes over again.
                if (list.none { it.key == modelKey }) manuallyPicked = false
                if (!manuallyPicked) {
                    // Cover jobs take the first listed model. Other jobs take the route or
                    // suggested model if listed, else `defaultKey`, else the first model. For
                    // example, a route model "x" that is not listed with `defaultKey` "d" gives
                    // "d"; `defaultKey` itself is not checked against the list.
                    modelKey = if (kind == WritingJobKind.BOOK_COVER) {
                        list.firstOrNull()?.key
                    } else {
                        preferred?.takeIf { key -> list.any { it.key == key } }
                            ?: state.defaultKey
                            ?: list.firstOrNull()?.key
                    }
                }
                // Other kinds silently lose an engine model that disappeared. SHORT keeps it, so
                // `missingShortModel` can block sending and prompt a change.
                if (kind != WritingJobKind.SHORT && state.models.none { it.key == engineModel }) engineModel = null
            }
            delay(60_000)
        }
    }

    LaunchedEffect(annId) {
        // One immediate load per tracked annotation; the loop below starts polling only after its
        // first delay.
        if (annId != null) refresh()
    }

    // 排队或执行中每 4 秒刷新一次
    val phase = status?.phase
    // `phase` is captured when the effect starts, and each phase change restarts the effect. So
    // the loop stops once the phase leaves QUEUED or RUNNING, and the first poll waits 4 seconds.
    LaunchedEffect(annId, phase) {
        while (annId != null && (phase == JobPhase.QUEUED || phase == JobPhase.RUNNING)) {
            delay(4_000)
            refresh()
        }
    }

    // 实时事件
    LaunchedEffect(annId) {
        // The collector gets the state holders and updates status, events and live text as events
        // arrive. It restarts with the annotation id.
        Realtime.events.collect(DispatchPanelFlowCollector(annIdState, jobKey, statusState, eventsState, liveState))
    }

    LaunchedEffect(phase) {
        val id = annId
        // Live text is shown only while running.
        if (phase != JobPhase.RUNNING) live = null
        // `notified` makes `onFinished` fire once per annotation even if DONE is seen again.
        if (phase == JobPhase.DONE && id != null && !notified) {
            notified = true
            onFinished(id)
        }
    }

    // 协程闭包里读 phase 要读最新值，别读旧值
    val phaseNow by rememberUpdatedState(phase)

    LaunchedEffect(annId, phase) {
        if (annId != null && phase == JobPhase.QUEUED) {
            // The start time is kept across restarts so the elapsed queue time does not reset.
            if (queuedAt == null) queuedAt = System.currentTimeMillis()
        } else {
            // Leaving the queue, or having no annotation, clears the timer and the slot snapshot.
            queuedAt = null
            slots = null
            return@LaunchedEffect
        }
        // Ticks every 15 seconds. Each tick updates `nowMs`, which refreshes the displayed wait.
        while (phaseNow == JobPhase.QUEUED) {
            nowMs = System.currentTimeMillis()
            // Falling back to `nowMs` gives 0 elapsed seconds.
            val startedAt = queuedAt ?: nowMs
            // 排队满 30 秒后才去查会话名额
            if ((nowMs - startedAt) / 1000 >= QUEUE_HINT_AFTER_SECONDS) {
                slots = try {
                    parseSessionSlots(withContext(Dispatchers.IO) { fetchAgentSessions() })
                } catch (e: Exception) {
                    // 保留上次成功的快照
                    slots
                }
            }
            delay(15_000)
        }
    }

    // Cloud tasks ignore the desktop's blocked reason when the host is bound and online; every
    // other case uses it.
    val blockedReason = desktop?.let { state ->
        if (cloudTask && state.hostBound && state.online) null else state.blockedReason
    }
    // 封面只用图片助手，自定义的排在后面
    val coverModels = if (kind == WritingJobKind.BOOK_COVER) {
        desktop?.models
            ?.filter { it.source == "custom" || it.source == "custom-image" || it.source == "melvania-image" }
            ?.sortedBy { it.source == "custom" }
            .orEmpty()
    } else {
        emptyList()
    }
    // The cover view keeps `defaultKey` only if it is a cover model, else the first cover model;
    // without desktop state it stays null.
    val coverDesktop = desktop?.let { info ->
        val key = info.defaultKey?.takeIf { k -> coverModels.any { it.key == k } }
            ?: coverModels.firstOrNull()?.key
        info.copy(models = coverModels, defaultKey = key)
    }
    val active = phase == JobPhase.QUEUED || phase == JobPhase.RUNNING
    // True only when a SHORT engine model is chosen and loaded desktop models lack it; without
    // desktop state it is false.
    val missingShortModel = kind == WritingJobKind.SHORT && engineKind && engineModel != null &&
        desktop?.models?.none { it.key == engineModel } == true
    // Also true when no model is selected at all, including an empty cover list.
    val missingCoverModel = kind == WritingJobKind.BOOK_COVER && coverModels.none { it.key == modelKey }
    // 没有在线电脑、被拦下或选的助手不可用时，就下不了任务
    val canSend = enabled && !busy && !active && desktop != null && blockedReason == null &&
        !missingShortModel && !missingCoverModel
    // Hides the send row while waiting on the user, unless `sendWhileWaiting` allows it.
    val showsSend = sendWhileWaiting || phase != JobPhase.WAITING

    // `buildJob` is adapted to take a nullable model, passing "" for null.
    fun send() = dispatchPanelSend(
        canSend, scope, busyState, errorState, buildPrompt, buildJob?.let { b -> { m: String? -> b(m.orEmpty()) } },
        engineKind, wsId, preferChapter, kind, bookTitle, jobTitle, localTask, cloudTask, jobKey,
        engineModelState, modelKeyState, desktopState, notifiedState, annIdState, statusState,
    )

    LaunchedEffect(annId, status) {
        // Reported every time the annotation or status changes, with a callback that triggers one
        // refresh.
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

            // Local and cloud tasks show no assistant picker, only the blocked reason.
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
                // The route hint waits until a route read has been attempted, and hides after a
                // manual pick.
                if (kind.routeStage != null && suggestedModel == null && !manuallyPicked && routeRead != null) {
                    Text(
                        if (routeRead == true) "已按最近同步的电脑端分工或默认助手预选，可更换。"
                        else "暂未读取电脑端分工，当前使用默认助手；可手动选择。",
                        fontSize = 11.sp,
                        color = MelvaNiaTheme.textSecondary,
                    )
                }
            } else {
                // Engine branch: the chosen engine model is looked up among desktop models; a
                // missing one gives null here.
                val picked = engineModel?.let { k -> desktop?.models?.firstOrNull { it.key == k } }
                val hostName = desktop?.hostName ?: "托管电脑"
                // First match wins: for example, SHORT with an engine model that is no longer
                // offered gets the "unavailable" hint.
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
                // Picker buttons appear only when the desktop is not blocked and offers models,
                // and they are disabled while a job is active.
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
                            // Clearing the engine model returns to the per-step routes.
                            TextButton(onClick = { engineModel = null }, enabled = !active) {
                                Text("改回分工", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            if (showPicker) {
                // The current key is the selected model, or for engine mode the engine model.
                // SHORT with none passes "__follow__".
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
                    // Label priority: sending, then queued or running, then the caller's label.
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
                    // Returns a composable lambda that is invoked at once, sharing the
                    // queue-timer, slot and dialog state.
                    DispatchStatusContent(
                        st, tone, statusLabel, annIdState, openAnnotation, nowMsState, queuedAtState, slotsState,
                        askRevokeState, askCancelState,
                    )()
                }
                // Rendered only once there is a status, with the log built from events.
                RunLogCard(runLogOf(events), live, active, queued = phase == JobPhase.QUEUED)
            }

            // `below` always renders, with a fresh view and refresh callback.
            below(DispatchView(annId, status) { scope.launch { refresh() } })
        }
    }

    // Cancelling needs an agent task id. Without one, confirming only closes the dialog.
    if (askCancel) {
        AlertDialog(
            onDismissRequest = { askCancel = false },
            confirmButton = {
                TextButton(onClick = {
                    askCancel = false
                    status?.agentTaskId?.let { taskId ->
                        scope.launch {
                            // A failed cancel is ignored, and the refresh shows whatever state the
                            // host reports.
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
    // A non-null slot opens the dialog; confirming clears it first, then ends the session.
    askRevoke?.let { slot ->
        AlertDialog(
            onDismissRequest = { askRevoke = null },
            confirmButton = {
                TextButton(onClick = {
                    askRevoke = null
                    scope.launch {
                        finishSession(slot, slotsState)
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

internal fun setAskRevoke(askRevoke: MutableState<SessionSlot?>, slot: SessionSlot?) {
    askRevoke.value = slot
}

private fun phaseNow(phaseNow: State<JobPhase>): JobPhase = phaseNow.value

/**
 * 投递一条写作任务：先拿提示词和任务规格，再挑一个已有文档当载体，
 * 一个都没有时新建一份任务 MD 兜底，最后下发并记下批注 ID。
 */
private fun dispatchPanelSend(
    canSend: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    buildPrompt: suspend () -> String?,
    buildJob: ((String?) -> WritingJobSpec?)?,
    engineKind: Boolean,
    wsId: String,
    preferChapter: Int?,
    kind: WritingJobKind,
    bookTitle: String,
    jobTitle: String,
    localTask: Boolean,
    cloudTask: Boolean,
    jobKey: String,
    engineModel: MutableState<String?>,
    modelKey: MutableState<String?>,
    desktop: MutableState<DesktopAgentState?>,
    notified: MutableState<Boolean>,
    annId: MutableState<String?>,
    status: MutableState<JobStatus?>,
) {
    // `canSend` is the value from the last composition, checked again here.
    if (!canSend) return
    // Busy is set before the coroutine starts so the next composition disables the button.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val prompt = buildPrompt()
            // A blank or null prompt cancels silently: no error and no dispatch.
            if (prompt.isNullOrBlank()) {
                busy.value = false
                return@launch
            }
            // The spec gets the engine model or the chosen model. For engine kinds whose spec
            // accepts a model, the engine model is also set on it, which may be null.
            val spec = buildJob?.invoke(if (engineKind) engineModel.value else modelKey.value)?.let {
                if (engineKind && it.acceptsModel) it.withModel(engineModel.value) else it
            }
            // A job builder that returns null stops the send with a user-facing error.
            if (buildJob != null && spec == null) {
                throw ApiException("INVALID_JOB", "请选择可用的助手并填写完整的任务内容")
            }
            val carrier = WritingDispatch.pickCarrier(wsId, preferChapter) ?: run {
                // 知识库里还没有可用文档：新建一份任务 MD 作为载体
                val path = "写作任务/手机任务-" + System.currentTimeMillis() + ".md"
                val created: JSONObject = withContext(Dispatchers.IO) {
                    createNotesFile(wsId, path)
                }
                // A created file without a node id cannot carry the annotation, so the send stops.
                val nodeId = created.optString("nodeId").takeIf { it.isNotBlank() }
                    ?: throw ApiException("NO_CARRIER", "手机任务文件已创建，请稍后重试连接。")
                JobCarrier(nodeId, path)
            }
            // 本地/云端任务不带模型；否则依次取引擎模型、选中的模型、桌面端默认模型
            val model = if (!localTask && !cloudTask) {
                (if (engineKind) engineModel.value else null)
                    ?: modelKey.value
                    ?: desktop.value?.defaultKey
            } else {
                null
            }
            val job = WritingDispatch.dispatch(wsId, kind, bookTitle, jobTitle, prompt, carrier, model, spec)
            // The annotation is remembered under `jobKey` so that reopening the panel resumes it.
            Api.rememberDispatchedJob(jobKey, job.annotationId)
            // Resets the finish flag so `onFinished` can fire for this new job.
            notified.value = false
            annId.value = job.annotationId
            // A local QUEUED status is shown at once. Together with the new `annId` it starts the
            // refresh, polling and queue-timer effects.
            status.value = JobStatus(
                JobPhase.QUEUED,
                if (job.hostOnline) "已下发，等电脑端领取"
                else "已下发：电脑当前不在线，开机后会自动执行",
            )
        } catch (e: Exception) {
            // Every failure, whether from building, creating the carrier or dispatching, ends here
            // as a friendly message.
            error.value = friendlyError(e)
        }
        // Reached after both success and failure; the blank-prompt path clears busy itself.
        busy.value = false
    }
}
