/*
 * Revokes a runner on the IO dispatcher, then reports the outcome as a toast.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 下线运行器并刷新状态。
suspend fun revokeRunnerAndRefresh(id: String, onShowToast: (String) -> Unit, refreshTick: MutableIntState) {
    // refreshTick only increments on success; any Exception becomes a friendly toast instead.
    try { withContext(Dispatchers.IO) { Api.revokeRunner(id) }; onShowToast("运行器已下线").also { refreshTick.intValue += 1 } } catch (e: Exception) { onShowToast(friendlyError(e)) }
}
