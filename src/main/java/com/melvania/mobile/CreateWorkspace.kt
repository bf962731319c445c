/*
 * Submits the new-workspace form through the io helper, then closes the dialog, clears both
 * inputs, shows a toast that depends on the storage mode, and reloads the home screen. The caller
 * owns all the state holders, and they are handed through unchanged to loadHome. creatingWs is
 * reset at the end on both the success and the failure path.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// 创建工作空间：成功后关闭对话框、清空输入并刷新首页；云端模式可直接编辑文本，否则需在电脑端绑定本地文件夹。
internal suspend fun createWorkspace(
    storage: CloudStorageChoice,
    newWsName: MutableState<String>,
    newWsDesc: MutableState<String>,
    showCreateWorkspace: MutableState<Boolean>,
    toastMsg: MutableState<String?>,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tab: Int,
    nickname: MutableState<String>,
    workspaces: MutableState<List<JSONObject>>,
    entitlements: MutableState<JSONObject?>,
    trafficToday: MutableState<JSONObject?>,
    usageToday: MutableState<JSONObject?>,
    usageLifetime: MutableState<JSONObject?>,
    lifetimeFailed: MutableState<Boolean>,
    anns: MutableState<List<AnnotationInfo>>,
    statusFilter: MutableState<String>,
    annCursor: MutableState<String?>,
    annHasMore: MutableState<Boolean>,
    annTotal: MutableIntState,
    creatingWs: MutableState<Boolean>
) {
    try {
        // If this call throws, none of the steps below run, so the dialog stays open and the typed
        // name and description are kept.
        io { createWorkspaceFromForm(storage, newWsName, newWsDesc) }
        showCreateWorkspace.value = false
        newWsName.value = ""; newWsDesc.value = ""
        // Only a mode equal to "cloud" gets the direct-editing message; every other mode gets the
        // bind-a-local-folder hint.
        toastMsg.value = if (storage.mode == "cloud")
            "云空间已创建，可以直接新建和编辑文本"
        else
            "空间已创建：请在电脑端青羽为它绑定本地文件夹"
        // This reload sits inside the try, so an exception it throws is also reported as a
        // creation failure.
        loadHome(scope, refreshing, loading, error, tab, nickname, workspaces, entitlements, trafficToday, usageToday, usageLifetime, lifetimeFailed, anns, statusFilter, annCursor, annHasMore, annTotal)
    } catch (e: Exception) { toastMsg.value = "创建失败：${friendlyError(e)}" }
    // Placed after the try/catch so the in-progress flag clears after success or any caught
    // Exception.
    creatingWs.value = false
}
