package com.melvania.mobile

/**
 * Sends one gateway heartbeat for the session. Returns true iff the heartbeat call succeeded.
 */
suspend fun sendHeartbeat(sessionId: String): Boolean {
    // Any thrown failure becomes false, so callers cannot tell error kinds apart.
    return runCatching { AgentGateway.heartbeat(sessionId); true }.getOrDefault(false)
}
