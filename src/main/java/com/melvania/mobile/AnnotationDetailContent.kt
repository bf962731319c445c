/*
 * Lays out the annotation detail card from an `AnnotationInfo` snapshot plus state holders and
 * callbacks that belong to the owning screen. `Content()` composes the card strictly top to
 * bottom: header chips, then optional priority/labels, the re-anchor panel, the quote, the
 * instruction body with its writing-job badge and card, the progress stepper, the run log, the
 * engine actions, the retry and failure notes, and the agent result summary. Display reads come
 * from `info`. User actions write back through holders (`newStart`, `newEnd`, `relocating`,
 * `toast`, `agentChoice`) or through `runAnnotationAction`/`loadAnnotationDetail`, which refill
 * `ann`, `replies` and `timelineEvents`. `Content` is a member extension on `ColumnScope`, so
 * callers must invoke it with this object and a column scope both in scope, e.g. `with(content) {
 * Content() }` inside a column.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair
import org.json.JSONObject

/**
 * Content of the annotation detail card. The values and state holders it reads and writes
 * belong to `AnnotationDetailScreen` and are passed in as constructor parameters.
 */
internal class AnnotationDetailContent(
    private val info: AnnotationInfo,
    private val agentActive: Boolean,
    private val annId: String,
    private val scope: CoroutineScope,
    private val openEditor: (String, String, String) -> Unit,
    private val relocating: MutableState<Boolean>,
    private val newStart: MutableState<String?>,
    private val newEnd: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val toast: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val ann: MutableState<AnnotationInfo?>,
    private val replies: MutableState<List<ReplyInfo>>,
    private val timelineEvents: MutableState<List<JSONObject>>,
    private val loadError: MutableState<String?>,
    private val liveProgress: MutableState<String?>,
    private val agentChoice: MutableState<Pair<String, String?>?>,
    private val openSource: (AnnotationInfo) -> Unit,
) {
    // Card content: the receiver is the card's ColumnScope.
    @Composable
    fun ColumnScope.Content() {
        // The outer row uses SpaceBetween, and the chip group is weighted with fill = false. The
        // chips can therefore shrink to leave room for the anchor-status tag instead of pushing it
        // off the edge. A null `anchorStatus` renders an empty tag.
        Column(Modifier.padding(16.dp)) {
            // Header: status + anchor health.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(info.status)
                    AnchorStatusBadge(info)
                }
                Spacer(Modifier.width(8.dp))
                Surface(shape = RoundedCornerShape(4.dp), color = MelvaNiaTheme.surfaceCard) {
                    Text(info.anchorStatus.orEmpty(), color = MelvaNiaTheme.textMuted, fontSize = 10.sp,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
            // Priority and label chips, only when present.
            if (info.priority != "normal" || info.labels.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // Only the exact value "normal" is hidden. Any other priority gets a chip
                    // whose text uses `priorityColor` and whose background is that same color at
                    // 14% alpha.
                    if (info.priority != "normal") {
                        Surface(shape = RoundedCornerShape(4.dp),
                            color = priorityColor(info.priority).copy(alpha = 0.14f)) {
                            Text(info.priority, color = priorityColor(info.priority), fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                    // Each label becomes one chip, in list order. The row neither wraps nor
                    // scrolls, so a long label list shares the row's fixed width.
                    info.labels.forEach { label ->
                        Surface(shape = RoundedCornerShape(4.dp), color = MelvaNiaTheme.surfaceCard) {
                            Text(label, color = MelvaNiaTheme.textMuted, fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                        }
                    }
                }
            }
            // Re-anchor panel when the anchor needs relocation.
            if (needsRelocation(info)) {
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(10.dp),
                    color = MelvaNiaTheme.amber.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, MelvaNiaTheme.amber.copy(alpha = 0.35f)),
                    modifier = Modifier.fillMaxWidth()) {
                    // `stringResource` is only callable in composable code, so the toast text is
                    // resolved here. The non-composable click lambda below captures it.
                    val requested = stringResource(R.string.anno_reanchor_requested)
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.anno_reanchor_title),
                            color = MelvaNiaTheme.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.anno_reanchor_why),
                            color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)
                        // Unlike the digits-only filter in the other re-anchor panel, these fields
                        // accept any text. A null holder displays as "", and non-numeric text
                        // later parses to null.
                        OutlinedTextField(value = newStart.value ?: "", onValueChange = { newStart.value = it },
                            singleLine = true,
                            label = { Text(stringResource(R.string.anno_reanchor_start)) },
                            modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = newEnd.value ?: "", onValueChange = { newEnd.value = it },
                            singleLine = true,
                            label = { Text(stringResource(R.string.anno_reanchor_end)) },
                            modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Spacer(Modifier.weight(1f))
                            val relocStart = newStart.value ?: ""
                            val relocEnd = newEnd.value ?: ""
                            // The button is enabled when either field has text. Examples: start ""
                            // and end "40" submits 40–40; start "12" and end "x" submits 12–12;
                            // start "abc" and end "" gives s = null, so the click does nothing and
                            // shows no message.
                            TextButton(enabled = !busy.value && (relocStart.isNotBlank() || relocEnd.isNotBlank()),
                                onClick = {
                                    // One bound is enough: the other takes the same line.
                                    val s = relocStart.toIntOrNull() ?: relocEnd.toIntOrNull()
                                    val e = relocEnd.toIntOrNull() ?: s
                                    // runAnnotationAction re-reads afterwards, so the badge/bounds reflect the re-anchor.
                                    if (s != null && e != null) scope.runAnnotationAction(busy, toast, loading, annId, ann,
                                        replies, timelineEvents, loadError) {
                                        // The call uses `annId` rather than `info`. The success
                                        // toast and `relocating = false` follow only after it
                                        // returns. The panel's own visibility depends on
                                        // `needsRelocation(info)`, not on `relocating`, so it
                                        // stays until the reloaded annotation no longer needs
                                        // relocation.
                                        Api.relocateAnnotation(annId, s, e)
                                        toast.value = requested
                                        relocating.value = false
                                    }
                                }) { Text(stringResource(R.string.anno_reanchor_submit)) }
                        }
                    }
                }
            }
            // The highlighted text, when present.
            if (info.quote.isNotBlank()) {
                // Blank quotes are skipped entirely. Otherwise the snapshot text is shown in serif
                // italics, with the confidence prefix handled inline.
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(8.dp), color = MelvaNiaTheme.surfaceCard,
                    border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass), modifier = Modifier.fillMaxWidth()) {
                    // A medium-confidence anchor is prefixed with ≈.
                    Text((if (info.anchorConfidence == "medium") "≈ " else "") + info.quote, color = MelvaNiaTheme.textMuted,
                        fontSize = 11.5.sp, fontFamily = FontFamily.Serif,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            // The instruction that started it; phone-dispatched writing jobs are badged.
            val jobKind = WritingJobs.jobKind(info.body)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    if (jobKind != null) {
                        // For writing jobs, a violet line is built from fixed text around
                        // `WritingJobs.label(jobKind)` and placed above the body.
                        Text("\u624b\u673a\u4e0b\u53d1\u7684\u5199\u4f5c\u4efb\u52a1 \u00b7 " +
                                WritingJobs.label(jobKind) +
                                "\uff08\u7535\u8111\u7aef\u6309\u81ea\u5df1\u7684\u6d41\u7a0b\u6267\u884c\uff09",
                            color = MelvaNiaTheme.violet, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // The body is passed through `WritingJobs.strip` before display. Writing jobs
                    // collapse to 3 lines, since the structured card follows; ordinary annotations
                    // collapse to 8.
                    ExpandableText(WritingJobs.strip(info.body), collapsedLines = if (jobKind != null) 3 else 8,
                        fontSize = 15.sp, color = MelvaNiaTheme.textPrimary, lineHeight = 22.sp)
                }
            }
            // Structured card for a writing job.
            if (jobKind != null) {
                Spacer(Modifier.height(10.dp))
                // The structured card receives the same `info` snapshot and the kind already
                // derived from its body.
                WritingJobInfoCard(a = info, kind = jobKind)
            }
            // Progress stepper.
            annotationSteps(info.status, info.agentStatus, info.agentTaskId)?.let { steps ->
                Spacer(Modifier.height(10.dp))
                // The stepper appears only when `annotationSteps` returns a non-null list for the
                // status, agent status and task id combination.
                StatusStepper(steps, Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(MelvaNiaTheme.surfaceCard.copy(alpha = 0.6f))
                    .padding(horizontal = 10.dp, vertical = 8.dp))
            }
            // Agent run log, recomputed when the timeline events change.
            val runLog = remember(timelineEvents.value) { runLogOf(timelineEvents.value) }
            // The log card appears even with no rows while the agent is active, so live progress
            // has a place to show. `liveProgress` is passed only while active, and `queued` marks
            // an agent status of exactly "queued".
            if (runLog.rows.isNotEmpty() || runLog.silentProgress > 0 || agentActive) {
                Spacer(Modifier.height(10.dp))
                RunLogCard(runLog, live = if (agentActive) liveProgress.value else null,
                    active = agentActive, queued = info.agentStatus == "queued")
            }
            // Engine actions for writing jobs, fed with the latest non-blank agent reply.
            val engineKind = WritingJobs.jobKind(info.body)
            // Only these four job kinds get engine actions. Any other kind, or an ordinary
            // annotation (null kind), falls through the `when`, which has no else branch.
            when (engineKind) {
                "oneclick-attach", "batch", "oneclick", "backfill" -> {
                    // This is the body of the newest agent reply with non-blank text, or null when
                    // there is none. `WritingDispatch.statusOf` combines it with the annotation to
                    // produce the dispatch status.
                    val replyText = replies.value.lastOrNull { it.authorKind == "agent" && it.body.isNotBlank() }?.body
                    Spacer(Modifier.height(10.dp))
                    // Refresh reloads the whole detail with refresh = true. Retry is offered only
                    // when neither the job kind nor `engineMode` is "batch". The two-argument
                    // editor callback is adapted by prepending the workspace id.
                    EngineActions(
                        workspaceId = info.workspaceId,
                        writingDispatch = DispatchView(
                            annotationId = annId,
                            status = WritingDispatch.statusOf(info, replyText),
                            refresh = {
                                loadAnnotationDetail(scope, loading, annId, ann, replies,
                                    timelineEvents, loadError, toast, refresh = true)
                            },
                        ),
                        retryAnnotationAvailable = engineKind != "batch" &&
                            WritingJobs.engineMode(info.body) != "batch",
                        openEditor = { id, path -> openEditor(info.workspaceId, id, path) },
                    )
                }
            }
            // A queued retry after an earlier failure gets a calm amber note.
            if (info.agentStatus == "queued" && info.agentError != null) {
                Spacer(Modifier.height(10.dp))
                // A queued agent status with a stored error gets an amber line: fixed text
                // followed by the error's display text.
                Text("\u4e0a\u6b21\u672a\u6210\u529f\uff0c\u6b63\u5728\u7b49\u5f85\u81ea\u52a8\u91cd\u8bd5\uff1a" +
                        assistantDisplayText(info.agentError),
                    color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
            }
            // Failure note — styled as an error card, with re-queue + change of approach.
            if (info.agentError != null && !agentActive && (info.status == "pending" || info.status == "waiting_user")) {
                // The failure card needs all of: a stored error, no active agent, and an
                // annotation status of "pending" or "waiting_user". Other statuses show only the
                // summary below.
                Spacer(Modifier.height(10.dp))
                Surface(shape = RoundedCornerShape(10.dp), color = MelvaNiaTheme.rose.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, MelvaNiaTheme.rose.copy(alpha = 0.35f)), modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(assistantDisplayText(info.agentError),
                            color = MelvaNiaTheme.rose, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            // Neither button acts directly; each only sets `agentChoice` for the
                            // owning screen to handle. "retry" carries null, while "change"
                            // carries the error's display text. Both are disabled while busy.
                            Button(enabled = !busy.value,
                                onClick = { agentChoice.value = Pair("retry", null) },
                                modifier = Modifier.weight(1f)) { Text(stringResource(R.string.writing_resume_action)) }
                            OutlinedButton(enabled = !busy.value,
                                onClick = { agentChoice.value = Pair("change", assistantDisplayText(info.agentError)) },
                                modifier = Modifier.weight(1f)) { Text(stringResource(R.string.writing_change_way)) }
                        }
                    }
                }
            }

            // Agent result summary, tinted by the run's state.
            if (info.agentStatus != null) {
                Spacer(Modifier.height(10.dp))
                // The flags are tested in this order. A status found in `AGENT_ACTIVE_STATES`
                // counts as active even if it would also match another flag, and both "failed" and
                // "dead" count as failed.
                val isActive = info.agentStatus in AGENT_ACTIVE_STATES
                val isFailed = info.agentStatus == "failed" || info.agentStatus == "dead"
                val isCancelled = info.agentStatus == "cancelled"
                val isSucceeded = info.agentStatus == "succeeded"
                val hasAgentReply = replies.value.any { it.authorKind == "agent" }
                // The tint follows the same precedence. Any status that is not active, failed or
                // cancelled, such as "succeeded", falls to emerald.
                val tint = when {
                    isActive -> MelvaNiaTheme.cyan
                    isFailed -> MelvaNiaTheme.rose
                    isCancelled -> MelvaNiaTheme.amber
                    else -> MelvaNiaTheme.emerald
                }
                Surface(shape = RoundedCornerShape(12.dp), color = tint.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, tint.copy(alpha = 0.32f)), modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The sparkle needs both success and at least one agent reply. A succeeded
                        // run with no agent reply falls through to the plain check mark.
                        when {
                            isSucceeded && hasAgentReply -> Text("✨", fontSize = 16.sp)
                            isActive -> CircularProgressIndicator(color = tint, strokeWidth = 2.dp,
                                modifier = Modifier.size(16.dp))
                            isCancelled -> Text("⏸", fontSize = 16.sp)
                            isFailed -> Text("⚠", fontSize = 16.sp)
                            else -> Text("✓", fontSize = 16.sp)
                        }
                        // The error text wins whenever present, even on a succeeded run. Otherwise
                        // the raw status string is shown, e.g. "succeeded".
                        val summary = info.agentError?.let { assistantDisplayText(it) } ?: (info.agentStatus ?: "")
                        Column(Modifier.weight(1f)) {
                            Text(summary, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
                        }
                        // Success with an agent reply offers opening the source. Any other
                        // inactive state offers a reload through `loadAnnotationDetail`. Active
                        // runs get no button, only the spinner.
                        if (isSucceeded && hasAgentReply) {
                            TextButton(onClick = { openSource(info) }) { Text(stringResource(R.string.anno_cta_open_source)) }
                        } else if (!isActive) {
                            TextButton(onClick = {
                                loadAnnotationDetail(scope, loading, annId, ann, replies, timelineEvents, loadError, toast, refresh = true)
                            }) { Text("刷新", color = tint) }
                        }
                    }
                }
            }
        }
    }
}
