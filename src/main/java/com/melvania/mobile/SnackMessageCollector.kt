/*
 * Shows each collected SnackMsg in the shared SnackbarHostState. It also mirrors the message's
 * error flag into state that other code can read.
 */
package com.melvania.mobile

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// 全局消息消费者：先关掉当前 Snackbar 再显示新消息；错误消息显示得更久。
internal class SnackMessageCollector(
    private val snackHost: SnackbarHostState,
    private val snackIsError: MutableState<Boolean>,
) : FlowCollector<SnackMsg> {
    override suspend fun emit(m: SnackMsg) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so messages are
        // handled one at a time. Dismissing first clears whatever snackbar is still on screen.
        snackHost.currentSnackbarData?.dismiss()
        // Set before showing, so the flag already matches this message while it is visible.
        snackIsError.value = m.isError
        snackHost.showSnackbar(
            message = m.text,
            duration = if (m.isError) SnackbarDuration.Long else SnackbarDuration.Short,
            withDismissAction = true,
        )
    }
}
