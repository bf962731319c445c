/*
 * Renders the status card for one job as a composable object: a header row with a phase icon, a
 * headline and a button, then an optional detail text. Queued jobs also get a wait hint that may
 * list the occupied session slots and offer a cancel action. Every input comes through constructor
 * parameters, and the mutable ones are state holders shared with the caller, so reading them
 * inside invoke recomposes the card when they change. The card never revokes or cancels anything
 * itself. It only writes the request into askRevokeState or askCancelState, and the owner of that
 * state must act on it.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

internal class DispatchStatusContent(
    private val status: JobStatus,
    private val tone: Color,
    private val statusLabel: ((JobStatus) -> String)?,
    private val annIdState: MutableState<String?>,
    private val openAnnotation: (String) -> Unit,
    private val nowMsState: MutableLongState,
    private val queuedAtState: MutableState<Long?>,
    private val slotsState: MutableState<SessionSlots?>,
    private val askRevokeState: MutableState<SessionSlot?>,
    private val askCancelState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // 头部：状态图标 + 标题 + 按钮。
            // 队列中/运行中显示转圈、完成用 CheckCircle、失败用 ErrorOutline、等待用 HelpOutline。
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both QUEUED and RUNNING show an indeterminate spinner. DONE, FAILED and WAITING
                // each get a static icon. All of them use the same tone colour.
                when (status.phase) {
                    JobPhase.QUEUED, JobPhase.RUNNING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = tone,
                            strokeWidth = 2.dp,
                        )
                    }
                    JobPhase.DONE -> Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = tone,
                    )
                    JobPhase.FAILED -> Icon(
                        imageVector = Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = tone,
                    )
                    JobPhase.WAITING -> Icon(
                        imageVector = Icons.Filled.HelpOutline,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = tone,
                    )
                }
                // 优先用外部提供的标签，否则回落到 status.label。
                val statusHeadline = statusLabel?.invoke(status) ?: status.label
                // The weight of 1 makes the headline take the remaining row width, which pushes
                // the button to the trailing edge.
                Text(
                    text = statusHeadline,
                    modifier = Modifier.weight(1f),
                    color = tone,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // 有关联标注时点击打开该标注。
                TextButton(
                    onClick = { annIdState.value?.let(openAnnotation) },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    // The button is always enabled. If annIdState holds null when it is clicked,
                    // the let is skipped and the click does nothing.
                    StatusButtonContent(status = status)
                }
            }
            // A detail that is null or only whitespace shows no line at all, not an empty one.
            // Longer text is cut to four lines with an ellipsis.
            status.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                Text(
                    text = detail,
                    color = MelvaNiaTheme.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            if (status.phase == JobPhase.QUEUED) {
                // The wait time is computed from the shared clock state. If queuedAtState is null,
                // the queue time falls back to now, so the wait is 0. Integer division truncates,
                // so with now at 125400 and a queue time of 120000 the wait is 5400 / 1000 = 5
                // seconds.
                val waitSec = ((nowMsState.longValue -
                    (queuedAtState.value ?: nowMsState.longValue))
                    / 1000)
                val hint = queueHint(waitSec, slotsState.value)
                // When queueHint returns null, the whole queued section is hidden, and that
                // includes the slot list and the cancel button.
                if (hint != null) {
                    Text(
                        text = hint,
                        color = MelvaNiaTheme.amber,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                    // The active slots are listed only when the slot state is non-null and its
                    // full flag is set. Otherwise the hint appears alone.
                    slotsState.value?.takeIf { it.full }?.active?.forEach { slot ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The label is a bullet, then the kind label, then the device name in
                            // full-width parentheses if there is one. For example, a kind label K
                            // with device D gives "· K（D）", and with no device it gives "· K".
                            val label = "· ${sessionKindLabel(slot.kind)}" +
                                (slot.deviceName?.let { "（$it）" } ?: "")
                            Text(
                                text = label,
                                modifier = Modifier.weight(1f),
                                color = MelvaNiaTheme.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 2,
                            )
                            // 抢占：记下待确认撤销的会话。
                            TextButton(
                                onClick = { askRevokeState.value = slot },
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            ) { Text(stringResource(R.string.status_revoke), fontSize = 12.sp) }
                        }
                    }
                    // 仅带 agentTaskId 的排队任务可取消（先请求确认）。
                    status.agentTaskId?.let {
                        // Clicking only sets askCancelState to true. The actual cancellation
                        // depends on whoever observes that state, and the task id captured by let
                        // is not used here.
                        TextButton(
                            onClick = { askCancelState.value = true },
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                        ) {
                            Text(stringResource(R.string.preference_cancel), color = MelvaNiaTheme.amber, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** 状态行右侧按钮的文字：打开这条任务所在的批注。 */
@Composable
private fun StatusButtonContent(status: JobStatus) {
    // The text of the header button reads "查看结果" (view result) when the job is DONE and "查看批注"
    // (view annotation) in every other phase.
    Text(if (status.phase == JobPhase.DONE) "查看结果" else "查看批注", fontSize = 12.sp)
}
