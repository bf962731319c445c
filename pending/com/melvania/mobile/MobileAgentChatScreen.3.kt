/*
 * Holds one chat exchange: the user text plus its progress, outcome and error.
 */
package com.melvania.mobile

private data class ChatTurn(
    val user: String,
    val progress: String? = null,
    val outcome: RunOutcome? = null,
    val running: Boolean = false,
    val error: SessionLimitException? = null
)
