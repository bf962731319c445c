/*
 * Renames a node by moving it to a new path inside the same parent folder, then closes the rename
 * dialog and reloads the folder being shown. Failures leave the dialog open and show a toast.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun renameNode(
    n: NodeInfo, renameInput: MutableState<String>, renameTarget: MutableState<NodeInfo?>,
    path: MutableState<String>, scope: CoroutineScope, refreshing: MutableState<Boolean>,
    wsId: String, host: MutableState<JSONObject?>, loading: MutableState<Boolean>,
    error: MutableState<String>, nodes: MutableState<List<NodeInfo>>,
    toast: MutableState<String>, opBusy: MutableState<Boolean>,
) {
    try {
        // 重命名 = 改 path 的最后一段
        val parent = n.path.substringBeforeLast('/', "")
        // For example, "a/b/old.txt" with the input " new.txt " gives "a/b/new.txt", while a
        // top-level "old.txt" has an empty parent and gives "new.txt".
        val newPath = if (parent.isEmpty()) renameInput.value.trim() else "$parent/${renameInput.value.trim()}"
        io { Api.moveNode(n.id, newPath) }
        renameTarget.value = null
        loadFiles(scope, refreshing, wsId, host, loading, error, path, nodes, path.value)
    } catch (e: Exception) {
        toast.value = "重命名失败：${e.message}"
    }
    opBusy.value = false
}
