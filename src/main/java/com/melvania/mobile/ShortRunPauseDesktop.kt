/*
 * Sends the cancel request on the IO dispatcher and reports the outcome through Snack.
 */
package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 请电脑端暂停该任务，成功后刷新视图，失败时提示错误。 */
internal suspend fun pauseDesktopRun(v: DispatchView, taskId: String) {
    try {
        // The refresh only runs if this request throws nothing.
        withContext(Dispatchers.IO) { cancelAgentTask(taskId) }
        Snack.show("已请电脑端暂停")
        v.refresh()
    } catch (e: Exception) { Snack.show("暂停失败：${friendlyError(e)}", true) }
}
