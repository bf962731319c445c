/*
 * Creates a folder named by the trimmed mkdirName under the current path, closes the dialog and
 * reloads the listing. On failure the dialog stays open and a toast shows the error, and opBusy is
 * cleared in both cases.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun createDir(
    path: MutableState<String>, mkdirName: MutableState<String>, wsId: String,
    showMkdir: MutableState<Boolean>, scope: CoroutineScope,
    refreshing: MutableState<Boolean>, host: MutableState<JSONObject?>,
    loading: MutableState<Boolean>, error: MutableState<String>,
    nodes: MutableState<List<NodeInfo>>, toast: MutableState<String>,
    opBusy: MutableState<Boolean>,
) {
    try {
        // At the root, the name stands alone, so "docs" gives "docs"; under "src", the input "
        // docs " gives "src/docs".
        val newPath = if (path.value.isEmpty()) mkdirName.value.trim() else "${path.value}/${mkdirName.value.trim()}"
        io { Api.createDir(wsId, newPath) }
        showMkdir.value = false
        loadFiles(scope, refreshing, wsId, host, loading, error, path, nodes, path.value)
    } catch (e: Exception) {
        toast.value = "新建失败：${e.message}"
    }
    opBusy.value = false
}
