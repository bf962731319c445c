/*
 * Renders the mobile panel for managing a desktop folder sync job: a dialog wrapper, and controls
 * that read a JSON snapshot from a dispatch view and send user actions back as JSON replies.
 * SyncManagementControls rebuilds its snapshot whenever the view's status reply changes. It shows
 * the phase, counters, manifest result and a paged list of skipped files. Every button goes
 * through one action lambda, which posts {action, page, path} with sendReply on the IO dispatcher
 * and then refreshes the view. A busy flag allows only one request at a time.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SyncManagementDialog(
    wsId: String,
    wsName: String,
    onDismiss: () -> Unit,
    openAnnotation: (String) -> Unit
) {
    // Back press or an outside tap calls onDismiss; openAnnotation is handed to the content
    // unchanged.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            SyncManagementDialogContent(wsName, wsId, openAnnotation, onDismiss).Content()
        }
    }
}

@Composable
internal fun SyncManagementControls(view: DispatchView) {
    // Without an annotation id there is nowhere to send replies, so nothing is drawn.
    val id = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // All four states are keyed by id, so switching annotations resets the snapshot, busy flag,
    // error and confirm dialog.
    val data = remember(id) { mutableStateOf<JSONObject?>(null) }
    val busy = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val confirmDelete = remember(id) { mutableStateOf(false) }
    // Re-runs whenever the reply changes; if syncSnapshot yields null the previous snapshot is
    // kept, not cleared.
    LaunchedEffect(view.status?.reply) {
        data.value = WritingJobs.syncSnapshot(view.status?.reply) ?: return@LaunchedEffect
    }
    // Comes after the effect, so the snapshot keeps updating while the controls are hidden outside
    // WAITING.
    if (view.status?.phase != JobPhase.WAITING) return
    // Busy and phase are checked again at click time, so a double tap, or a job that left WAITING
    // since the last composition, sends nothing.
    val action = { name: String, page: Int, path: String? ->
        if (!busy.value && view.status?.phase == JobPhase.WAITING) {
            busy.value = true
            error.value = null
            scope.launch {
                try {
                    val body = JSONObject().put("action", name).put("page", page)
                    if (path != null) body.put("path", path)
                    val reply = withContext(Dispatchers.IO) { sendReply(id, body) }
                    // A missing or JSON-null task id means the reply was stored but not picked up;
                    // the error is shown and the view is still refreshed.
                    if (reply.isNull("redispachedTaskId")) {
                        error.value = "操作已保存，但电脑端没有接收，请重试。"
                    }
                    view.refresh()
                } catch (e: Exception) {
                    // On failure refresh is skipped, but the busy flag is still cleared below so
                    // the buttons come back.
                    error.value = "发送失败：${friendlyError(e)}"
                }
                busy.value = false
            }
        }
    }
    error.value?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    // Nothing below is drawn until a snapshot with a status object exists.
    val current = data.value ?: return
    val status = current.optJSONObject("status") ?: return
    // A missing phase reads as an empty string and falls to the last label.
    Text(
        when (status.optString("phase")) {
            "scanning" -> "正在扫描"
            "indexing" -> "正在更新目录"
            "paused" -> "目录上报已暂停"
            "blocked" -> "需要处理"
            "error" -> "目录上报出错"
            "idle" -> "目录已是最新"
            else -> "未托管"
        },
        color = MelvaNiaTheme.textPrimary,
        fontWeight = FontWeight.Bold
    )
    Text(
        assistantDisplayText(status.optString("message")),
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp
    )
    Text(
        "待上报 ${status.optInt("queueLength")} 项 · 失败 ${status.optInt("errorCount")} 项 · 未进索引 ${current.optInt("total")} 项",
        color = MelvaNiaTheme.textSecondary,
        fontSize = 12.sp
    )
    // Progress appears only while a session has a positive total.
    if (status.optInt("sessionTotal") > 0) {
        Text(
            "进度 ${status.optInt("sessionDone")}/${status.optInt("sessionTotal")}",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // Each action passes the snapshot's current page along with it.
        TextButton({ action("refresh", current.optInt("page"), null) }, enabled = !busy.value) { refreshLabel() }
        TextButton({ action("scan", current.optInt("page"), null) }, enabled = !busy.value) { scanLabel() }
        TextButton({ action("retry", current.optInt("page"), null) }, enabled = !busy.value) { retryLabel() }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // The same button toggles: it sends resume when paused and pause otherwise.
        val paused = status.optString("phase") == "paused"
        TextButton({ action(if (paused) "resume" else "pause", current.optInt("page"), null) }, enabled = !busy.value) {
            Text(if (paused) "恢复上报" else "暂停上报")
        }
        TextButton({ action("manifest", current.optInt("page"), null) }, enabled = !busy.value) { manifestLabel() }
    }
    // Shown only when the snapshot carries a manifest object, such as after a manifest check.
    current.optJSONObject("manifest")?.let {
        Text(
            "目录缺少 ${it.optInt("onlyLocal")} 项 · 多出 ${it.optInt("onlyServer")} 项 · 信息过期 ${it.optInt("diff")} 项，已按电脑修正。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 12.sp
        )
    }
    if (status.optBoolean("awaitingDeleteConfirmation")) {
        Text("有 ${status.optInt("pendingDeleteCount")} 个删除等待确认。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
        TextButton({ confirmDelete.value = true }, enabled = !busy.value) { deleteReviewLabel() }
    }
    // The confirm button closes the dialog before sending, so a second tap cannot send twice.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton({
                    confirmDelete.value = false
                    action("confirm-deletes", current.optInt("page"), null)
                }) { confirmDeletesLabel() }
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { cancelLabel() } },
            title = { deleteDialogTitle() },
            text = {
                Text(
                    "电脑文件夹中少了 ${status.optInt("pendingDeleteCount")} 个文件。确认后将从其他设备的目录中移除；如果是硬盘未连接，请先取消。"
                )
            }
        )
    }
    val skipped = current.optJSONArray("skipped")
    if (skipped != null && skipped.length() > 0) {
        HorizontalDivider()
        Text("未进索引的文件", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
        for (i in 0 until skipped.length()) {
            val item = skipped.optJSONObject(i) ?: continue
            val path = item.optString("path")
            Text(
                "$path · ${when (item.optString("reason")) {
                    "case_conflict" -> "文件名大小写冲突"
                    "excluded" -> "命中排除规则"
                    "invalid" -> "路径不合法"
                    else -> item.optString("reason")
                }}",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp
            )
            // Ignore sends this row's path; optString gives an empty string when the path is
            // absent.
            TextButton({ action("ignore", current.optInt("page"), path) }, enabled = !busy.value) { ignoreLabel() }
        }
        val page = current.optInt("page")
        val total = current.optInt("total")
        // Falls back to 30 rows when pageSize is absent.
        val size = current.optInt("pageSize", 30)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            TextButton({ action("page", page - 1, null) }, enabled = !busy.value && page > 0) { previousPageLabel() }
            Text("第 ${page + 1} 页", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            // Pages are zero-based and displayed plus one. With size 30 and total 95, page 2 gives
            // (2+1)*30 = 90 < 95, so Next is enabled. Page 3 gives 120, so it is disabled.
            TextButton({ action("page", page + 1, null) }, enabled = !busy.value && (page + 1) * size < total) {
                nextPageLabel()
            }
        }
    } else {
        // An absent or empty skipped array both land here.
        Text("没有未进索引的文件。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    }
}

// 目录管理各按钮与删除确认框的文字
@Composable private fun refreshLabel() = Text("刷新")
@Composable private fun scanLabel() = Text("重新扫描")
@Composable private fun retryLabel() = Text("重试失败项")
@Composable private fun manifestLabel() = Text("核对目录")
@Composable private fun deleteReviewLabel() = Text("查看并确认删除")
@Composable private fun confirmDeletesLabel() = Text("确认删除")
@Composable private fun cancelLabel() = Text("取消")
@Composable private fun deleteDialogTitle() = Text("确认删除文件？")
@Composable private fun ignoreLabel() = Text("忽略")
@Composable private fun previousPageLabel() = Text("上一页")
@Composable private fun nextPageLabel() = Text("下一页")
