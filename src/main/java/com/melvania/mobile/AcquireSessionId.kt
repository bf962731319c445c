package com.melvania.mobile

/** Acquires a new gateway session id. */
suspend fun acquireSessionId(): String {
    // Unlike heartbeat and release, failures here propagate to the caller.
    return AgentGateway.acquire()
}
