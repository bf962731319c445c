/*
 * Shows one planning file of a workspace in a dialog, rendered as Markdown. On open it lists the
 * file's parent folder to find the node by name, then fetches the node's full text. If the node is
 * missing or any call fails, the dialog shows a message instead. Once a node id is known, an edit
 * button closes the dialog and hands the id and path to openEditor.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 查看书里的一份规划文件（锚点卡、成长阶梯…），可转到编辑器打开；文件还没写出时如实说明。 */
@Composable
fun WorkspaceFileSheet(wsId: String, path: String, openEditor: (String, String) -> Unit, onDismiss: () -> Unit) {
    // These three values are keyed on wsId and path, so pointing the sheet at another file resets
    // them and the effect below reloads.
    var nodeId by remember(wsId, path) { mutableStateOf<String?>(null) }
    var text by remember(wsId, path) { mutableStateOf<String?>(null) }
    var message by remember(wsId, path) { mutableStateOf("读取中…") }
    LaunchedEffect(wsId, path) {
        try {
            // For "规划/锚点卡.md" the code lists folder "规划" and looks for "锚点卡.md". A path with no
            // slash lists "".
            val name = path.substringAfterLast('/')
            val kids = withContext(Dispatchers.IO) { Api.children(wsId, path.substringBeforeLast('/', ""), name) }
            // Only an exact name match that is not a directory counts.
            val node = (0 until kids.length()).mapNotNull { kids.optJSONObject(it) }
                .firstOrNull { it.optString("name") == name && it.optString("type") != "dir" }
            if (node == null) {
                message = "电脑端还没有写出 $path"
            } else {
                // nodeId is set before the text fetch, so if that fetch fails the edit button
                // still appears beside the failure message.
                nodeId = node.optString("id")
                text = withContext(Dispatchers.IO) { Api.fullText(node.optString("id")).text }
            }
        } catch (e: Exception) {
            message = "读取失败：${friendlyError(e)}"
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(path.substringAfterLast('/')) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // Loaded text takes priority; until then, or after a failure, the message is
                // shown.
                text?.let { MarkdownView(it) } ?: Text(message, color = MelvaNiaTheme.textSecondary, fontSize = 13.sp)
            }
        },
        confirmButton = {
            nodeId?.let { id -> TextButton(onClick = { onDismiss(); openEditor(id, path) }) { Text("打开编辑") } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
