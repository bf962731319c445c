/*
 * Holds a job's phase and label, with optional detail, reply and agent fields.
 */
package com.melvania.mobile

data class JobStatus(
    val phase: JobPhase,
    val label: String,
    val detail: String? = null,
    val reply: String? = null,
    val agentTaskId: String? = null,
    val agentStatus: String? = null,
)
