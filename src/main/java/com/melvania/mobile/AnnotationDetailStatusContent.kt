/*
 * Renders the status card for an annotation's cloud-assistant task: a progress spinner or icon, a
 * headline and subtitle chosen from the task flags, an optional cancel button, and a button that
 * opens the source once the task has ended. The class receives precomputed status flags plus the
 * screen's shared MutableState handles. Its only write path is cancellation: tapping cancel sets a
 * local in-progress flag, then launches cancelAgentTask in the given scope, handing it every state
 * handle. The open button simply forwards the current info to the caller's openSource callback.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The MutableState fields belong to the hosting screen; this class reads none of them and only
 * passes them on to cancelAgentTask. The Boolean flags are taken as given, and the text logic
 * below resolves any overlap between them by precedence.
 */
internal class AnnotationDetailStatusContent(
    private val isSucceeded: Boolean,
    private val isFailed: Boolean,
    private val isCancelled: Boolean,
    private val openSource: (AnnotationInfo) -> Unit,
    private val info: AnnotationInfo,
    private val isRunning: Boolean,
    private val resultInk: Color,
    private val scope: CoroutineScope,
    private val annId: String,
    private val hasAgentReply: Boolean,
    private val loading: MutableState<Boolean>,
    private val ann: MutableState<AnnotationInfo?>,
    private val replies: MutableState<List<ReplyInfo>>,
    private val timelineEvents: MutableState<List<JSONObject>>,
    private val loadError: MutableState<String?>,
    private val toast: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A running task shows the cyan spinner; every other state shows the robot icon
                // tinted with resultInk.
                if (isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MelvaNiaTheme.cyan,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.SmartToy,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = resultInk,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The branches are checked in a fixed order: queued status, then running,
                    // failed, cancelled and succeeded, with agentStatusLabel as the fallback. For
                    // example, if agentStatus is "queued" and isRunning is also true, the queued
                    // text wins.
                    Text(
                        text = if (info.agentStatus == "queued") "等待电脑端领取任务" else if (isRunning) "云端助手正在自动改写文档…" else if (isFailed) "云端助手任务失败" else if (isCancelled) "云端助手任务已停止" else if (isSucceeded) "云端助手已完成修改" else agentStatusLabel(info.agentStatus),
                        color = resultInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Running is checked first here; failed and cancelled share one text;
                    // succeeded splits on hasAgentReply, so a succeeded task with no reply falls
                    // through to the second succeeded branch.
                    Text(
                        text = if (isRunning) "完成后将生成新版本并在此自动回填处理说明" else if (isFailed || isCancelled) "可以查看原文，并重新交给助手处理" else if (isSucceeded && hasAgentReply) "云端助手在下方讨论区留了说明" else if (isSucceeded) "改动已直接写入文件，没有留文字回复" else "请查看任务状态",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp,
                    )
                }
                // Queued tasks, or desktop tasks already claimed or running, can be cancelled.
                val cancellable = info.agentTaskId != null && (
                    info.agentStatus == "queued" || (
                        info.agentExecutor == "desktop" && info.agentStatus in setOf(
                            "claimed",
                            "running",
                        )
                    )
                )
                // Example: with a non-null agentTaskId, executor "desktop" and status "running",
                // the button shows; the same status with any other executor hides it, and a null
                // agentTaskId always hides it.
                if (cancellable) {
                    // Set to true before the coroutine starts, so the button is disabled at once
                    // and a second tap cannot launch another cancel. This code never resets the
                    // flag; it is handed to cancelAgentTask.
                    val cancelling = remember { mutableStateOf(false) }
                    // The lambda is rebuilt only when scope, info or annId change; the state
                    // handles are not keys.
                    val onCancel: () -> Unit = remember(scope, info, annId) {
                        {
                            cancelling.value = true
                            scope.launch {
                                cancelAgentTask(
                                    info,
                                    scope,
                                    loading,
                                    annId,
                                    ann,
                                    replies,
                                    timelineEvents,
                                    loadError,
                                    toast,
                                    cancelling,
                                )
                            }
                        }
                    }
                    TextButton(onClick = onCancel, enabled = !cancelling.value) { CancelTaskLabel(cancelling) }
                }
            }
            // The open button appears only for the three finished outcomes. It is never shown for
            // queued or running tasks.
            if (isSucceeded || isFailed || isCancelled) {
                // Caches the click lambda so it captures the latest info whenever openSource or
                // info change.
                val onOpen = remember(openSource, info) { { openSource(info) } }
                Button(
                    onClick = onOpen,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MelvaNiaTheme.emeraldInk,
                        contentColor = Color.White,
                    ),
                ) { OpenSourceButtonContent(isSucceeded) }
            }
        }
    }
}
