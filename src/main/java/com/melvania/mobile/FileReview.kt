package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 文件评审：状态（草稿 / 评审中 / 已定稿）与是否接受新批注 ──

internal val REVIEW_STATUSES = listOf("draft" to "草稿", "reviewing" to "评审中", "approved" to "已定稿")

internal fun reviewStatusLabel(status: String): String = REVIEW_STATUSES.firstOrNull { it.first == status }?.second ?: status

/** 阅读器菜单里的评审状态项。 */
@Composable
internal fun ReaderReviewStatusItem(status: String) {
    Text("评审：${reviewStatusLabel(status)}", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
}

/** 评审状态小标签，点按打开评审设置。 */
@Composable
internal fun ReviewStatusChip(status: String, reviewable: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = MelvaNiaTheme.primary.copy(alpha = 0.15f)) {
        Text(
            "评审：${reviewStatusLabel(status)}" + if (reviewable) " · 接受批注" else " · 不接受新批注",
            Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = MelvaNiaTheme.primaryLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 评审设置：选状态、开关新增批注；确认时交回两项新值。 */
@Composable
internal fun ReviewSettingsDialog(
    status: String, reviewable: Boolean, busy: Boolean, error: String?,
    onDismiss: () -> Unit, onConfirm: (String, Boolean) -> Unit,
) {
    var newStatus by remember(status) { mutableStateOf(status) }
    var newReviewable by remember(reviewable) { mutableStateOf(reviewable) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("评审设置") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    REVIEW_STATUSES.forEach { (value, label) -> FilterChip(newStatus == value, { newStatus = value }, { Text(label) }) }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("允许新增批注", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary)
                    Switch(newReviewable, { newReviewable = it })
                }
                error?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(newStatus, newReviewable) }, enabled = !busy) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
    )
}

/** 保存评审设置；成功时按服务端的回答更新并关闭，失败留着对话框显示原因。返回新的 busy（false）。 */
internal suspend fun submitReview(
    reviewable: Boolean, nodeId: String, status: String,
    setStatus: (String) -> Unit, setReviewable: (Boolean) -> Unit, close: () -> Unit, setError: (String?) -> Unit,
): Boolean {
    try {
        val node = io { Api.setReview(nodeId, status, reviewable) }
        setStatus(node.optString("reviewStatus", status))
        setReviewable(node.optBoolean("reviewable", reviewable))
        setError(null)
        close()
    } catch (e: Exception) {
        setError("保存失败：${friendlyError(e)}")
    }
    return false
}
