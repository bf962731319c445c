/*
 * Deletes the given workspace through Api.deleteWorkspace on the io helper, then clears the
 * pending-delete target and reloads the home screen using the caller's state holders. Any
 * Exception goes to a toast, and deletingWs is cleared afterwards either way.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// 删除空间：成功后清除待删除目标并刷新首页，失败时提示错误信息。
internal suspend fun deleteWorkspace(
    w: JSONObject,
    deleteWsTarget: MutableState<JSONObject?>,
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
    toastMsg: MutableState<String?>,
    deletingWs: MutableState<Boolean>
) {
    try {
                // optString does not throw when w has no "id" key.
                io { Api.deleteWorkspace(w.optString("id")) }
                // Reached only if the delete did not throw, so a failed delete leaves the target
                // set.
                deleteWsTarget.value = null
                // A failure during this reload is caught below and shown as a delete failure,
                // using the raw exception message rather than frilyError.
                loadHome(scope, refreshing, loading, error, tab, nickname, workspaces, entitlements, trafficToday, usageToday, usageLifetime, lifetimeFailed, anns, statusFilter, annCursor, annHasMore, annTotal)
    } catch (e: Exception) { toastMsg.value = "删除失败：${e.message}" }
    // Runs after success and after any caught Exception, ending the in-progress state.
    deletingWs.value = false
}
