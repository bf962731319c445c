package com.melvania.mobile

/**
 * Gateway-backed [ViolationReporter]: reports a tool violation for the session and returns
 * whether the gateway terminated the session. Any failure is treated as "not terminated".
 */
class SessionViolationReporter(private val sessionId: String) : ViolationReporter {
    override fun report(tool: String, code: String): Boolean =
        try {
            // A missing or non-boolean "terminated" field reads as false.
            Api.reportToolViolation(sessionId, tool, code).optBoolean("terminated")
        } catch (e: Throwable) {
            // Catching Throwable means even errors report the session as still alive.
            false
        }
}
