package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Slot list changes only after release succeeds; if release throws, the error snack shows and the
 * list stays as it was.
 */
internal suspend fun finishSession(slot: SessionSlot, slotsState: MutableState<SessionSlots?>) {
    try {
        withContext(Dispatchers.IO) {
            Api.revokeSession(slot)
        }
        // Shown only after release succeeds, before the reload.
        Snack.show("已结束，排队的任务会自动开始")
        // A failed reload only clears the slot list; it is not reported as a failed finish.
        val parsed = try {
            val fresh = withContext(Dispatchers.IO) { fetchAgentSessions() }
            parseSessionSlots(fresh)
        } catch (e: Exception) {
            null
        }
        slotsState.value = parsed
    } catch (e: Exception) {
        Snack.show("结束失败：" + friendlyError(e), true)
    }
}
