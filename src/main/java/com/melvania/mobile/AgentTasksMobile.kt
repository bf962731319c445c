/*
 * Turns agent task JSON records into AgentTaskRow values and draws each one as a Compose card. The
 * card shows status, target, live progress, a meta line, the result, the last error, an expandable
 * run log and action buttons. agentTaskRow does the parsing, and AgentTaskCard takes the parsed
 * row plus callbacks, so the caller owns the retry, cancel, delete and open actions and the busy
 * flag. Inside the card, a realtime collector feeds the live progress text. Tapping the log toggle
 * loads the annotation's events on the IO dispatcher, and the result is kept until row.id changes.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds one AgentTaskRow from a JSON object; optional strings stay null when absent, while id,
 * status and createdAt take whatever optString returns for a missing key, which in org.json is an
 * empty string.
 */
internal fun agentTaskRow(j: JSONObject): AgentTaskRow {
    val filePath = j.optNullableString("filePath").orEmpty()
    val lines = j.optNullableString("lines")
    // With filePath "a.pdf" and lines "3-5" this reads "a.pdf · 第 3-5 行"; a null range or "0-0"
    // shows the path alone, and an empty path shows a placeholder saying the file is gone.
    val target =
        if (filePath.isNotEmpty()) {
            if (lines != null && lines != "0-0") "$filePath · 第 $lines 行" else filePath
        } else {
            "（文件已不在）"
        }
    // shortId falls back to the first eight characters of id.
    return AgentTaskRow(
        id = j.optString("id"),
        shortId = j.optNullableString("shortId") ?: j.optString("id").take(8),
        annotationId = j.optNullableString("annotationId"),
        workspaceId = j.optNullableString("workspaceId"),
        status = j.optString("status"),
        target = target,
        // Prefer the resolved model, fall back to the requested model name.
        model = j.optNullableString("resolvedModel") ?: j.optNullableString("modelName"),
        resultSummary = j.optNullableString("resultSummary"),
        lastError = j.optNullableString("lastError"),
        nextRetryAt = j.optNullableString("nextRetryAt"),
        durationMs = if (j.has("durationMs") && !j.isNull("durationMs")) j.optLong("durationMs") else null,
        attempts = j.optInt("attempts"),
        maxAttempts = j.optInt("maxAttempts"),
        createdAt = j.optString("createdAt"),
    )
}

/**
 * busy disables retry, cancel and delete but never the open button, and a null onOpen hides that
 * button.
 */
@Composable
internal fun AgentTaskCard(
    row: AgentTaskRow,
    busy: Boolean,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // These states are keyed on row.id, so a card reused for another task starts with no live
    // text, no loaded log and a collapsed log.
    val live = remember(row.id) { mutableStateOf<String?>(null) }
    val log = remember(row.id) { mutableStateOf<RunLog?>(null) }
    val logError = remember(row.id) { mutableStateOf<String?>(null) }
    val showLog = remember(row.id) { mutableStateOf(false) }

    // The effect relaunches whenever queued or running flips, and it subscribes only while one of
    // them holds; otherwise it returns at once, which also ends the previous collection.
    LaunchedEffect(row.id, row.queued, row.running) {
        if (!row.queued && !row.running) return@LaunchedEffect
        Realtime.events.collect { ev ->
            if (ev !is RealtimeEvent.AgentTaskProgress) return@collect
            // Events without a task id, or for another task, are dropped.
            if (ev.taskId.isEmpty() || ev.taskId != row.id) return@collect
            // row is the value captured at launch, so a queued task ignores progress until the
            // effect relaunches with running true.
            if (!row.running) return@collect
            val text = ev.text?.trim().orEmpty()
            // Blank progress text keeps the last shown text instead of clearing it.
            if (text.isNotEmpty()) live.value = text
        }
    }
    LaunchedEffect(row.status) {
        // Any status that is not running clears stale progress, so a later run starts from the
        // waiting message.
        if (!row.running) live.value = null
    }
    // Order matters: a row that is both failed and finished is drawn in rose.
    val tone =
        when {
            row.failed -> MelvaNiaTheme.rose
            row.finished -> MelvaNiaTheme.emeraldInk
            else -> MelvaNiaTheme.primary
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // fill = false lets the status label shrink and ellipsize before the short id
                    // is squeezed out.
                    Text(
                        // A queued task with earlier attempts is waiting for auto-retry.
                        text = if (row.queued && row.attempts > 0) "等待自动重试" else agentStatusLabel(row.status),
                        modifier = Modifier.weight(1f, fill = false),
                        color = tone,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "#${row.shortId}",
                        color = MelvaNiaTheme.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
                Text(
                    text = fmtTime(row.createdAt),
                    color = MelvaNiaTheme.textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
            Text(
                text = row.target,
                color = MelvaNiaTheme.textPrimary,
                fontSize = 12.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Hidden while the log is open, because RunLogCard then receives the live text itself.
            if ((row.queued || row.running) && !showLog.value) {
                // While a task is pending / retrying, show what the agent is
                // doing or when the next auto-retry fires.
                val liveText =
                    if (row.queued && row.attempts > 0) {
                        // Without a nextRetryAt time, only the generic waiting-for-retry text is
                        // shown.
                        row.nextRetryAt?.let { "预计 ${fmtTime(it)} 后自动重试" } ?: "正在等待自动重试…"
                    } else if (row.queued) {
                        "正在等待电脑端接手…"
                    } else {
                        live.value ?: "等我一下，正在等待助手更新进度…"
                    }
                Text(
                    text = assistantDisplayText(liveText),
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Example: model "prov/m1" gives "助手 m1", and a bare name stays whole because
            // substringAfter returns the whole string when there is no slash; a duration of zero
            // or null is left out.
            val meta =
                listOfNotNull(
                    // Support the provider/model id shape as well as bare names.
                    row.model?.let { "助手 ${assistantDisplayText(it.substringAfter('/'))}" },
                    row.durationMs?.takeIf { it > 0 }?.let { "用时 ${fmtDuration(it)}" },
                    "失败 ${row.attempts} 次" + if (row.maxAttempts > 0) " / 最多 ${row.maxAttempts} 次" else "",
                ).joinToString(" · ")
            Text(text = meta, color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
            // A blank summary counts as no result.
            val summary = row.resultSummary?.takeIf { it.isNotBlank() }
            if (summary != null) {
                Text(text = "结果", color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                MarkdownView(summary, modifier = Modifier.fillMaxWidth())
            }
            row.lastError?.let { error ->
                // A completed task may still carry the error of an earlier
                // attempt; phrase that case as history instead of a failure.
                val isFinal = row.status == "succeeded" || row.status == "completed"
                Text(
                    text = (if (isFinal) "此前尝试未成功（本次已完成）" else "失败原因") +
                        "：" + assistantDisplayText(error),
                    color = MelvaNiaTheme.rose,
                    fontSize = 11.5.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The log toggle exists only for tasks tied to an annotation, since events are fetched
            // by annotation id.
            row.annotationId?.let { annotationId ->
                Text(
                    text = if (showLog.value) "收起执行记录" else "执行记录",
                    color = MelvaNiaTheme.primaryLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                        Modifier
                            .clickable {
                                showLog.value = !showLog.value
                                // Fetches only when expanding with no log loaded; a failed fetch
                                // leaves log null, so the next expand clears the old error and
                                // tries again.
                                if (showLog.value && log.value == null) {
                                    logError.value = null
                                    scope.launch {
                                        try {
                                            // The request runs on Dispatchers.IO, and the state
                                            // writes happen back in the composition scope;
                                            // mapNotNull skips entries that are not JSON objects.
                                            val arr = withContext(Dispatchers.IO) { Api.annotationEvents(annotationId) }
                                            log.value = runLogOf((0 until arr.length()).mapNotNull { arr.optJSONObject(it) })
                                        } catch (err: Exception) {
                                            // Any Exception becomes display text instead of
                                            // escaping the coroutine.
                                            logError.value = friendlyError(err)
                                        }
                                    }
                                }
                            }
                            .padding(vertical = 2.dp),
                )
                if (showLog.value) {
                    val result = log.value
                    val error = logError.value
                    // An error wins over the loading text; a null result with no error means the
                    // fetch is still running.
                    if (error != null) {
                        Text(text = "读不到执行记录：$error", color = MelvaNiaTheme.rose, fontSize = 11.5.sp)
                    } else if (result == null) {
                        Text(text = "读取中…", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                    } else if (result.rows.isEmpty() && result.silentProgress == 0 && !row.queued && !row.running) {
                        // An empty log stays on screen while the task is still queued or running.
                        Text(text = "这条批注还没有执行记录", color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                    } else {
                        // Live text is passed only while running, so a queued task's log carries
                        // no stale progress.
                        RunLogCard(
                            log = result,
                            live = if (row.running) live.value else null,
                            active = row.queued || row.running,
                            queued = row.queued,
                        )
                    }
                }
            }
            // The action row is omitted only when the task is in none of these states and there is
            // no open action.
            if (row.failed || row.queued || row.running || row.finished || onOpen != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Retry covers failed tasks and both spellings of the cancelled status.
                    if (row.failed || row.status == "cancelled" || row.status == "canceled") {
                        OutlinedButton(
                            onClick = onRetry,
                            enabled = !busy,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) { Text("重试", fontSize = 12.sp) }
                    }
                    // The cancel label comes from cancelActionLabel, so queued or pending tasks
                    // read as cancelling the queue and others as stopping.
                    if (row.queued || row.running) {
                        OutlinedButton(
                            onClick = onCancel,
                            enabled = !busy,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) { Text(cancelActionLabel(row.status), fontSize = 12.sp) }
                    }
                    if (onOpen != null) {
                        TextButton(
                            onClick = onOpen,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        ) { Text("打开 PDF", fontSize = 12.sp, maxLines = 1) }
                    }
                    // The spacer pushes the delete button to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // Delete is offered only for finished rows.
                    if (row.finished) {
                        TextButton(
                            onClick = onDelete,
                            enabled = !busy,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        ) { Text("删除", fontSize = 12.sp, maxLines = 1) }
                    }
                }
            }
        }
    }
}

/** 取消按钮的文字：排队中的是取消排队，已在执行的是停止。 */
internal fun cancelActionLabel(status: String): String =
    if (status == "queued" || status == "pending") "取消排队" else "停止任务"
