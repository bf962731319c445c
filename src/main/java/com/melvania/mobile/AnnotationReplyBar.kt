/*
 * Draws the reply area beneath an annotation: a running-agent notice, the agent's pending
 * question, a comment-only switch, model and skill choosers for the next round, and the text field
 * with its send button. Every input and output is a Compose state handle passed in by the caller,
 * so reading a `.value` here subscribes this composable and writing one updates the shared screen
 * state. On send, the typed text is cleared at once and handed to `runAnnotationAction`. Inside
 * that block, `Api.reply` is called either as a plain comment or as a new cloud-agent round
 * carrying the chosen skills and model.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** AnnotationDetailScreen 底部的回复输入区。 */
internal class AnnotationReplyBar(
    private val agentActive: Boolean,
    private val annotation: AnnotationInfo,
    private val replies: MutableState<List<ReplyInfo>>,
    private val commentOnly: MutableState<Boolean>,
    private val replyModelLabel: MutableState<String?>,
    private val replyModel: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val showReplyModelPicker: MutableState<Boolean>,
    private val showSkillPicker: MutableState<Boolean>,
    private val skillSel: MutableState<Set<String>>,
    private val latestWorkspaceId: State<String>,
    private val annId: String,
    private val replyText: MutableState<String>,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val annotationState: MutableState<AnnotationInfo?>,
    private val timelineEvents: MutableState<List<JSONObject>>,
    private val loadError: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * The class is itself a composable function type, so callers render the bar by invoking the
     * instance. Everything it shows is recomputed from the captured state on each recomposition.
     */
    @Composable
    override fun invoke() { // ── 回复输入（原生 Material Design） ──
        // The rows stack top to bottom in a fixed order: status notice, waiting question, switch,
        // model and skill row, then input.
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // This depends only on `agentActive`, not on the annotation's status, so it can appear
            // together with the waiting-user card below.
            if (agentActive) {
                Row(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A small indeterminate spinner; it has no progress value, so it only signals
                    // that a round is in flight.
                    CircularProgressIndicator(
                        Modifier.size(14.dp),
                        color = MelvaNiaTheme.violet,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "云端助手正在处理这一轮，完成后回复会自动出现在上方",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp,
                    )
                }
            }
            // The card shows only when status is exactly "waiting_user"; other statuses add
            // nothing here.
            annotation.let { a ->
                if (a.status == "waiting_user") {
                    // The card shows the body of the newest agent-authored reply. For replies
                    // [agent "A", user "B", agent "C"] this yields "C". With no agent reply it is
                    // null and the placeholder text is shown instead.
                    val q = replies.value.lastOrNull { it.authorKind == "agent" }?.body
                    Surface(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = MelvaNiaTheme.amber.copy(alpha = 0.12f),
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Text(
                                "助手在等你回应",
                                color = MelvaNiaTheme.amber,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // The question is rendered as Markdown, so formatting in the agent's
                            // message is preserved.
                            MarkdownView(q ?: "（回复后助手会继续）")
                        }
                    }
                }
            }
            // 云端 Agent 运行中 / 待处理 / 等待回应 / 结案后都允许追加。
            val canContinueAi = annotation.agentStatus != null && (agentActive ||
                annotation.status == "pending" || annotation.status == "waiting_user" ||
                annotation.status == "resolved")
            // `canContinueAi` needs a non-null `agentStatus`. For example, agentStatus set, status
            // "resolved" and agentActive false gives true; a null agentStatus gives false whatever
            // the status.
            if (canContinueAi) {
                // 两条路径用一个开关切换：关 = 走云端 Agent，开 = 只留言。
                Row(
                    Modifier
                        .padding(bottom = 4.dp)
                        .heightIn(min = 40.dp)
                        .toggleable(
                            value = commentOnly.value,
                            role = Role.Switch,
                            onValueChange = { commentOnly.value = it },
                        )
                        .padding(end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `onCheckedChange` is null so taps go only to the Row's `toggleable`. The
                    // whole row is then one switch-role target, and taps are not handled twice.
                    Switch(checked = commentOnly.value, onCheckedChange = null)
                    Text(
                        "只留言（不交给云端助手）",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // 下一轮的模型与技能选择：仅在走云端且当前没有运行中的一轮时显示。
            if (canContinueAi && !commentOnly.value && !agentActive) {
                Row(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 依次取：已选模型的显示名、已选模型 id、本条标注上一轮的模型。
                    val mName = replyModelLabel.value
                        ?: replyModel.value?.substringAfter('/')
                        ?: annotation.agentModel?.substringAfter('/') ?: "沿用上一轮"
                    // `substringAfter('/')` drops any prefix up to the first slash, so "a/b" shows
                    // as "b"; an id without a slash is shown whole. The text turns amber only when
                    // a model id is explicitly chosen. Taps are ignored while busy.
                    Text(
                        "下一轮助手为：${assistantDisplayText(mName)} ›",
                        color = if (replyModel.value != null) MelvaNiaTheme.amber
                            else MelvaNiaTheme.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).clickable(enabled = !busy.value) { showReplyModelPicker.value = true },
                    )
                    // 回复技能选择。
                    TextButton(
                        onClick = { showSkillPicker.value = true },
                        enabled = !busy.value,
                    ) { SkillButtonLabel(skillSel.value) }
                }
            }
            // The same text field and send button are used in every state; only their colours,
            // placeholder and send path change.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // `aiOn` is true only when the reply will go to the cloud agent. It selects violet
                // over the primary colour for both the field border and the send button.
                val aiOn = canContinueAi && !commentOnly.value
                // Every focus change reports this annotation's editing state, gained or lost, to
                // `Realtime`. The workspace id is read from the state at that moment, not at
                // composition.
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { replyText.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { st ->
                            Realtime.announceAnnotationEditing(latestWorkspaceId.value, annId, st.isFocused)
                        },
                    placeholder = {
                        Text(
                            when {
                                // The comment-only case is checked first; otherwise it would fall
                                // into the next branch. When `canContinueAi` is false, the switch
                                // value does not affect the text.
                                canContinueAi && commentOnly.value -> "只记在这条线程里…"
                                canContinueAi -> "继续和云端助手沟通…"
                                else -> "添加回复…"
                            },
                            fontSize = 13.sp,
                        )
                    },
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MelvaNiaTheme.textPrimary,
                        unfocusedTextColor = MelvaNiaTheme.textPrimary,
                        focusedContainerColor = MelvaNiaTheme.surfaceCard,
                        unfocusedContainerColor = MelvaNiaTheme.surfaceCard,
                        focusedBorderColor = if (aiOn) MelvaNiaTheme.violet
                            else MelvaNiaTheme.primary,
                        unfocusedBorderColor = if (aiOn) MelvaNiaTheme.violet.copy(alpha = 0.5f)
                            else MelvaNiaTheme.borderGlass,
                    ),
                )
                // Clearing `replyText` right away makes the field blank, which disables the button
                // until new text is typed. The failure lambda restores the captured text only if
                // the field is still blank, so anything typed since the tap is kept.
                FilledIconButton(
                    onClick = {
                        val text = replyText.value
                        replyText.value = ""
                        scope.runAnnotationAction(
                            busy,
                            toast,
                            loading,
                            annId,
                            annotationState,
                            replies,
                            timelineEvents,
                            loadError,
                            {
                                // 发送失败且输入框仍为空时，把原文放回去
                                if (replyText.value.isBlank()) replyText.value = text
                            },
                        ) {
                            // 只留言：不交给云端助手。
                            if (commentOnly.value) {
                                // A comment-only reply omits `continueWithAgent`, so no new agent
                                // round is requested.
                                Api.reply(annotation.id, body = text)
                                // Returning here ends the block, so the same text is never sent a
                                // second time by the branches below.
                                return@runAnnotationAction
                            }
                            // commentOnly and the other states are read when the runAnnotationAction block runs,
                            // not when the button was tapped.
                            if (canContinueAi && !commentOnly.value) { // 开关关着：开新一轮
                                // `canContinueAi` is a local computed during the composition that
                                // built this onClick lambda. Its value therefore reflects that
                                // composition, while `commentOnly`, `skillSel` and `replyModel`
                                // are read live.
                                Api.reply(annotation.id, body = text, continueWithAgent = true, skillIds = skillSel.value.toList(), model = replyModel.value)
                                // The clear runs only after `Api.reply` returns normally. If the
                                // call throws, the selected skills are kept for the next attempt.
                                skillSel.value = emptySet()  // 一次性：发了就清
                            } else {
                                // Reached when the agent path was unavailable in the composition
                                // that built this lambda; the text is posted as a plain reply.
                                Api.reply(annotation.id, body = text)
                            }
                        }
                    },
                    modifier = Modifier.size(44.dp),
                    enabled = replyText.value.isNotBlank() && !busy.value,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (aiOn) MelvaNiaTheme.violet
                            else MelvaNiaTheme.primary,
                    ),
                ) { Icon(Icons.Default.ArrowForward, null, modifier = Modifier.size(18.dp)) }
            }
        }
    }

}
