/*
 * Builds and draws annotation-task progress. annotationSteps turns an annotation status and its
 * agent task's status into four labelled steps, or null when nothing is under way. StatusStepper
 * draws such a list as one row with a single hint line below it. RunSegmentBar draws a done/total
 * count as at most 40 segments. Step states are plain strings that StatusStepper maps to theme
 * colours, and any unknown state falls back to the muted colour.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 批注任务的角色化状态步骤（提出 -> 助手认领 -> 正文改写 -> 批注闭环）。纯函数 => 可决策表驱动。 */
fun annotationSteps(status: String, agentTaskStatus: String?, agentTaskId: String?): List<AnnStep>? {
    // Returns null only when there is no agent task id, no agent status, and the status is neither
    // processing nor waiting_user. An agent task id on its own is enough to produce steps.
    if (agentTaskId == null && agentTaskStatus == null && status !in setOf("processing", "waiting_user")) return null
    val deadEnded = agentTaskStatus in setOf("failed", "cancelled", "dead")
    val queued = agentTaskStatus == "queued"
    // Any agent status other than queued or a dead end counts as claimed, for example running or
    // succeeded. A null status is never claimed.
    val claimed = agentTaskStatus != null && !queued && !deadEnded
    // Either signal is enough, so status processing marks rewriting even while the agent status is
    // still queued.
    val rewriting = agentTaskStatus == "running" || status == "processing"
    val waitingUser = status == "waiting_user"
    val closed = status == "resolved"
    val rejected = status == "rejected"

    return listOf(
        AnnStep("提出批注", if (status == "obsolete") "stopped" else "done"),
        AnnStep(
            "助手认领",
            when {
                // A dead end is checked first, so a failed task shows stopped even when the status
                // says processing.
                deadEnded -> "stopped"
                claimed -> "done"
                else -> "active"
            },
            if (!deadEnded && !claimed) "等待托管电脑领取，请保持电脑和青羽在线；同一空间的任务会排队。" else null,
        ),
        AnnStep(
            "正文改写",
            when {
                // Order settles overlaps: a dead end beats waiting_user, which beats rewriting, so
                // running with waiting_user shows waiting. If none of these apply, succeeded,
                // resolved or rejected make the step done, and anything else leaves it pending.
                deadEnded -> "stopped"
                waitingUser -> "waiting"
                rewriting -> "active"
                else -> if (agentTaskStatus == "succeeded" || closed || rejected) "done" else "pending"
            },
            when {
                waitingUser -> "助手停下来等你的回复"
                rewriting -> "助手正在改写文档"
                else -> null
            },
        ),
        AnnStep(
            "批注闭环",
            when {
                // resolved is tested before the dead-end check, so a resolved annotation closes as
                // done even if its agent task failed.
                closed -> "done"
                rejected || deadEnded -> "stopped"
                waitingUser -> "waiting"
                else -> "pending"
            },
            when {
                rejected -> "结果被驳回"
                deadEnded -> "任务中断：可换个助手重试"
                else -> null
            },
        ),
    )
}

/** 单行步骤条紧凑版：dot -> label(色)，下方显示首个进行中/等待/中断步骤的 hint。 */
@Composable
fun StatusStepper(steps: List<AnnStep>, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Each step's tint colours both its label and the connector after it, so a connector
            // reflects the earlier step's state.
            steps.forEachIndexed { i, s ->
                val tint = when (s.state) {
                    "done" -> MelvaNiaTheme.emerald
                    "active" -> MelvaNiaTheme.primary
                    "waiting" -> MelvaNiaTheme.amber
                    "stopped" -> MelvaNiaTheme.rose
                    else -> MelvaNiaTheme.textMuted
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only active steps get the leading dot.
                    if (s.state == "active") {
                        Box(Modifier.size(5.dp).clip(CircleShape).background(MelvaNiaTheme.primary))
                    }
                    Text(
                        s.label,
                        color = tint,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Connectors share the leftover width equally through weight(1f), and none follows
                // the last label.
                if (i < steps.lastIndex) {
                    Box(
                        Modifier.weight(1f).padding(horizontal = 6.dp).height(1.5.dp)
                            .clip(RoundedCornerShape(1.dp)).background(tint.copy(alpha = 0.4f))
                    )
                }
            }
        }
        // Takes the first step in list order whose hint is non-blank and whose state is active,
        // waiting or stopped, so later hints are hidden.
        val hintStep = steps.firstOrNull { s ->
            !s.hint.isNullOrBlank() && s.state in setOf("active", "waiting", "stopped")
        }
        hintStep?.hint?.let { h ->
            Text(h, color = MelvaNiaTheme.textMuted, fontSize = 10.5.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** run 的分段进度条，最多 40 格；running 时紧随已完成段的那一格高亮。 */
@Composable
fun RunSegmentBar(done: Int, total: Int, running: Boolean = false, modifier: Modifier = Modifier) {
    // A zero or negative total draws nothing.
    if (total <= 0) return
    val seg = if (total <= 40) total else 40
    val perSeat = total.toDouble() / seg
    // With total 100 there are 40 segments of 2.5 each, so done 37 gives 14.8, which truncates to
    // 14 filled. The clamp caps done above total at 40.
    val filled = (done / perSeat).toInt().coerceIn(0, seg)
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until seg) {
            val color = when {
                i < filled -> MelvaNiaTheme.emerald
                // Highlights segment 14 in that example. When every segment is filled, the index
                // never equals filled and nothing is highlighted.
                running && i == filled -> MelvaNiaTheme.primary
                else -> MelvaNiaTheme.borderGlass
            }
            Box(
                Modifier.weight(1f).height(5.dp).clip(RoundedCornerShape(2.dp)).background(color)
            )
        }
    }
}
