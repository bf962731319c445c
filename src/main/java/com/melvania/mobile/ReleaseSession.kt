package com.melvania.mobile

/** Releases the session, ignoring any failure. */
suspend fun releaseSession(sessionId: String) {
    // The result is discarded, so a failed release never reaches the caller.
    runCatching { AgentGateway.release(sessionId) }
}
