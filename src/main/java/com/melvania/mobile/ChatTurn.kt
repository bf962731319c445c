/*
 * Holds one user message with its steps, optional outcome, busy flag and queue-full error.
 */
package com.melvania.mobile

internal data class ChatTurn(
    val userText: String,
    val steps: List<StepEvent> = emptyList(),
    val outcome: RunOutcome? = null,
    val busy: Boolean = false,
    val queueFull: SessionLimitException? = null,
)
