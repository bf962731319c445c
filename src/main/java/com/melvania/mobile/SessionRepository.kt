package com.melvania.mobile

/** 云端助手会话名额：按种类结束本账号占用中的会话。 */
object SessionRepository {
    /** 结束本账号这一种类（kind）的会话，释放它们占的名额；失败时提示原因。 */
    suspend fun endKindSession(kind: String) {
        try {
            val slots = io { parseSessionSlots(Api.agentSessions()) }
            slots?.active?.filter { it.kind == kind }?.forEach { io { Api.revokeSession(it) } }
        } catch (e: Exception) {
            Snack.show("结束失败：" + friendlyError(e), true)
        }
    }
}
