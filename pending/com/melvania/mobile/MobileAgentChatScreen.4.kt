package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Card for one chat turn: the user's text, the tool-call steps, the run outcome and the queue-full section.
@Composable
private fun ChatTurnCard(turn: ChatTurn, canRetry: Boolean, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The user's question.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MelvaNiaTheme.primaryIndigo.copy(alpha = 0.12f),
        ) {
            Text(
                turn.userText,
                modifier = Modifier.padding(10.dp),
                color = MelvaNiaTheme.textPrimary,
                fontSize = 13.sp,
            )
        }
        // The tool-call steps, collapsed behind a single line by default. Tap to expand.
        if (turn.steps.isNotEmpty()) {
            // This state is remembered only while the steps list is non-empty. If the list
            // empties, or the card leaves composition, it resets to collapsed.
            var expanded by remember { mutableStateOf(false) }
            Text(
                if (expanded) "收起工具调用（${turn.steps.size}）" else "查看工具调用（${turn.steps.size}）",
                modifier = Modifier
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                color = MelvaNiaTheme.primaryLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (expanded) {
                turn.steps.forEach { s ->
                    Text(
                        "${s.tool}：${s.args} → ${s.result}",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        // Outcome / status.
        when (val o = turn.outcome) {
            is RunOutcome.Done -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.emeraldInk.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MelvaNiaTheme.emeraldInk.copy(alpha = 0.25f)),
            ) { MarkdownView(o.text, Modifier.padding(10.dp)) }
            is RunOutcome.Failed -> Text(
                "失败：${assistantDisplayText(o.message)}",
                color = MelvaNiaTheme.rose,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
            is RunOutcome.Stopped -> Text(o.message, color = MelvaNiaTheme.amber, fontSize = 12.5.sp)
            is RunOutcome.Terminated -> Text(o.message, color = MelvaNiaTheme.rose, fontSize = 12.5.sp, lineHeight = 17.sp)
            // The run hit a cloud limit; show its message.
            is RunOutcome.Limit -> Text(o.message, color = MelvaNiaTheme.amber, fontSize = 12.5.sp, lineHeight = 17.sp)
            // A turn with no outcome that is not busy renders nothing in this section.
            null -> if (turn.busy) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = MelvaNiaTheme.cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("运行中…", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
            }
        }
        // Retry for a failed/stopped/terminated/limit turn; warn first if this turn already modified files.
        if (turn.outcome != null && turn.outcome !is RunOutcome.Done) {
            // Only write, edit or delete steps whose result begins with "已" count as applied
            // edits. Any other result on those tools, or any other tool, shows no warning.
            val hasEdits = turn.steps.any { it.tool in setOf("write_file", "edit_file", "delete_file") && it.result.startsWith("已") }
            if (hasEdits) Text("本轮已修改文件，请先核对，再决定是否重新发送。", color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
            // Retry is offered for every outcome except Done. canRetry gates it.
            TextButton(onClick = onRetry, enabled = canRetry) { Text("重新发送", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp) }
        }
        // Session queue full: list the active session slots, each with a button to end it, plus a retry.
        turn.queueFull?.let { e ->
            val hint = queueHint(30L, e.slots) ?: e.message ?: "云端助手名额已满"
            val scope = rememberCoroutineScope()
            // One state is shared by every slot row. While any slot is being ended, all release
            // buttons are disabled, so only one end call runs at a time.
            var endingSlot by remember { mutableStateOf<String?>(null) }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.amber.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MelvaNiaTheme.amber.copy(alpha = 0.25f)),
            ) {
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(hint, color = MelvaNiaTheme.amber, fontSize = 12.5.sp, lineHeight = 17.sp)
                    // With no slot data, only the hint and the retry button are shown.
                    e.slots?.active?.forEach { slot ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                "· ${sessionKindLabel(slot.kind)}${slot.deviceName?.let { "（$it）" } ?: ""}",
                                modifier = Modifier.weight(1f),
                                color = MelvaNiaTheme.textSecondary,
                                fontSize = 12.sp,
                            )
                            TextButton(
                                onClick = {
                                    endingSlot = slot.id
                                    scope.launch {
                                        // This is reset only after the suspend call returns. The
                                        // scope belongs to this composition, so leaving the screen
                                        // cancels the call and the reset with it.
                                        endSessionSlot(slot)
                                        endingSlot = null
                                    }
                                },
                                enabled = endingSlot == null,
                            ) {
                                slotButtonContent(slot, endingSlot)
                            }
                        }
                    }
                    // This retry is independent of the release buttons and can be tapped before
                    // any slot has been ended.
                    TextButton(onClick = onRetry, enabled = canRetry) {
                        Text("释放名额后重试", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun slotButtonContent(slot: SessionSlot, endingSlot: String?) {
    when {
        // Only the button of the slot being ended shows a spinner. The other rows keep their label
        // but stay disabled.
        endingSlot == slot.id -> CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
        )
        else -> Text("释放", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp)
    }
}

private suspend fun endSessionSlot(slot: SessionSlot) {
    // Only the slot's kind is passed here. Its id is used just to track which button shows the
    // spinner.
    SessionRepository.endKindSession(slot.kind)
}
