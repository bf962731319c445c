/*
 * Deletes a single node on the server by its id, then clears deleteTarget to close the
 * confirmation and reloads the folder currently shown. Any caught error becomes a toast instead.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun deleteNode(
    n: NodeInfo, deleteTarget: MutableState<NodeInfo?>,
    path: MutableState<String>, scope: CoroutineScope,
    refreshing: MutableState<Boolean>, wsId: String,
    host: MutableState<JSONObject?>, loading: MutableState<Boolean>,
    error: MutableState<String>, nodes: MutableState<List<NodeInfo>>,
    toast: MutableState<String>, opBusy: MutableState<Boolean>,
) {
    try {
        io { Api.deleteNodes(listOf(n.id)) }
        deleteTarget.value = null
        loadFiles(scope, refreshing, wsId, host, loading, error, path, nodes, path.value)
    } catch (e: Exception) {
        toast.value = "删除失败：${e.message}"
    }
    // This runs after success or a caught exception alike.
    opBusy.value = false
}
