/*
 * Shows a toggle that reveals an annotation's replies, fetching them off the main thread while the
 * list is open and again whenever the annotation's id, update time, reply count or a retry counter
 * changes. Five remembered states, all keyed by annotation id, feed both the effect and the branch
 * drawn below, so switching to another annotation resets every one of them.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file holds part of the top-level editor annotation functions: the
// expandable reply list shown beneath a single annotation, with its loading,
// error and retry states.

@Composable
internal fun EditorAnnotationReplies(annotation: AnnotationInfo) {
    // Keyed by annotation.id, so a different annotation starts collapsed with no cached replies or
    // error.
    var expanded by remember(annotation.id) { mutableStateOf(false) }
    var loading by remember(annotation.id) { mutableStateOf(false) }
    var error by remember(annotation.id) { mutableStateOf<String?>(null) }
    var replies by remember(annotation.id) { mutableStateOf<List<ReplyInfo>>(emptyList()) }
    var retry by remember(annotation.id) { mutableIntStateOf(0) }
    // Collapsing also restarts this effect, which cancels a fetch in flight and returns at once,
    // leaving replies unchanged; loading may then stay true, but the next expand sets it again.
    LaunchedEffect(annotation.id, annotation.updatedAt, annotation.replyCount, expanded, retry) {
        if (!expanded) return@LaunchedEffect
        loading = true
        try {
            replies = withContext(Dispatchers.IO) { fetchReplies(annotation) }
            error = null
        } catch (e: CancellationException) {
            // Rethrown so that cancellation from a key change or from leaving composition ends the
            // coroutine instead of showing as an error.
            throw e
        } catch (e: Exception) {
            // Earlier replies are kept, but the error branch is checked before them, so they stay
            // hidden until a fetch succeeds.
            error = friendlyError(e)
        }
        loading = false
    }
    TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
        Text(if (expanded) "收起回复" else "查看回复（${annotation.replyCount}）")
    }
    if (expanded) {
        if (loading) {
            Text("正在读取回复…", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
        } else if (error != null) {
            Text("读取回复失败：$error", color = MelvaNiaTheme.rose, fontSize = 11.sp)
            // Bumping retry changes an effect key, which relaunches the fetch for the same
            // annotation.
            TextButton(onClick = { retry += 1 }) { Text("重试") }
        } else if (replies.isEmpty()) {
            Text("暂无回复", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
        } else {
            // Author kinds other than agent or system get the generic reply label.
            replies.forEach { reply ->
                val who = when (reply.authorKind) {
                    "agent" -> "助手"
                    "system" -> "系统"
                    else -> "回复"
                }
                Text("$who · ${fmtTime(reply.createdAt)}", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                ExpandableText(reply.body, collapsedLines = 4, fontSize = 12.sp, color = MelvaNiaTheme.textPrimary)
            }
        }
    }
}
