/*
 * Provides pieces for file annotation screens. These are a summary row for one annotation, a
 * banner that lists a file's pending change proposals and lets the user open a diff and approve or
 * reject it, and a dialog that browses a workspace's folders to pick a file reference. The banner
 * and picker each keep their own local state and load from Api in coroutines. The banner reloads
 * its list after each successful decision and then calls onDecided.
 */
package com.melvania.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 整文件批注列表的一行。 */
@Composable
internal fun AnnotationRow(annotation: AnnotationInfo) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The reply count suffix is added only when there is at least one reply; the status colour
        // comes from annLineBar.
        Text(
            annotationStatusLabel(annotation.status) + if (annotation.replyCount > 0) " · ${annotation.replyCount} 条回复" else "",
            color = annLineBar(annotation.status), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
        // Long bodies are cut off at four lines.
        Text(annotation.body, color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, maxLines = 4)
    }
}

/** 本文件待确认的修改提议：看过差异后批准或拒绝；没有提议（或读不到）时不显示。 */
@Composable
internal fun ProposalsBanner(nodeId: String, onDecided: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Items and the opened proposal are keyed on nodeId, so switching files clears them; busy is
    // not keyed and carries over.
    var items by remember(nodeId) { mutableStateOf(listOf<JSONObject>()) }
    var opened by remember(nodeId) { mutableStateOf<Pair<JSONObject, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A failed request becomes an empty list, which hides the banner instead of showing an error.
    suspend fun load() {
        items = runCatching { io { Api.proposals(nodeId) } }.getOrNull()
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    }
    LaunchedEffect(nodeId) { load() }
    // Returning here also skips the diff dialog below, so that dialog can only appear while at
    // least one proposal is listed.
    if (items.isEmpty()) return
    Surface(shape = RoundedCornerShape(12.dp), color = MelvaNiaTheme.amber.copy(alpha = 0.12f)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text("有 ${items.size} 条待确认的修改提议", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            items.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.optString("summary").ifBlank { p.optString("path") }, Modifier.weight(1f), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    // Opens the dialog with this proposal and its diff text if the fetch succeeds.
                    // The button is disabled while a decision is being sent.
                    TextButton(enabled = !busy, onClick = {
                        scope.launch {
                            runCatching { io { Api.proposalDiff(p.optString("proposalId")) } }
                                .onSuccess { opened = p to it.optString("diff") }
                                .onFailure { Snack.show("读取差异失败：${friendlyError(it)}", true) }
                        }
                    }) { Text("查看差异") }
                }
            }
        }
    }
    opened?.let { (p, diff) ->
        fun decide(approve: Boolean) {
            busy = true
            scope.launch {
                try {
                    // The same diff text shown in the dialog is sent along with the decision.
                    io { Api.decideProposal(p.optString("proposalId"), approve, diff) }
                    Snack.show(if (approve) "已批准修改" else "已拒绝修改")
                    opened = null
                    load()
                    onDecided()
                } catch (e: Exception) {
                    Snack.show("提交失败：${friendlyError(e)}", true)
                }
                busy = false
            }
        }
        // Tapping outside is ignored while a decision is in flight, so the dialog stays open until
        // the request ends.
        AlertDialog(
            onDismissRequest = { if (!busy) opened = null },
            title = { Text(p.optString("summary").ifBlank { "修改提议" }) },
            text = {
                Text(diff, Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = MelvaNiaTheme.textSecondary)
            },
            confirmButton = { TextButton(onClick = { decide(true) }, enabled = !busy) { Text("批准") } },
            dismissButton = { TextButton(onClick = { decide(false) }, enabled = !busy) { Text("拒绝", color = MelvaNiaTheme.rose) } },
        )
    }
}

/** 选空间里的一个文件，把它的引用（@路径）交给 onPick。 */
@Composable
internal fun SpaceReferencePicker(wsId: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // A path within the workspace without a leading slash (the title adds one), and empty for the
    // root; each change restarts the listing effect.
    var dir by remember { mutableStateOf("") }
    var nodes by remember { mutableStateOf(listOf<NodeInfo>()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(dir) {
        // On failure the error text is shown, but nodes keeps the previous listing.
        try { nodes = io { loadFileList(wsId, dir) }; error = null } catch (e: Exception) { error = friendlyError(e) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (dir.isEmpty()) "引用空间条目" else "/$dir") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (dir.isNotEmpty()) {
                    // Drops the last path segment: "a/b" becomes "a", and "a" becomes the empty
                    // root.
                    Text("↑ 上一级", Modifier.fillMaxWidth().clickable { dir = dir.substringBeforeLast('/', "") }.padding(10.dp), color = MelvaNiaTheme.primary)
                }
                error?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
                nodes.forEach { n ->
                    Text(
                        (if (n.isDir) "📁 " else "📄 ") + n.name,
                        Modifier.fillMaxWidth().clickable {
                            // Folders navigate into their path. A file is handed to onPick as "
                            // @path " with a space on each side, and then the dialog closes.
                            if (n.isDir) dir = n.path else { onPick(" @${n.path} "); onDismiss() }
                        }.padding(10.dp),
                        color = MelvaNiaTheme.textPrimary, fontSize = 13.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
