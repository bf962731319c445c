package com.melvania.mobile

/**
 * Dispatch state of an annotation: its id, its job status, and a callback
 * that refreshes the status.
 */
data class DispatchView(
    val annotationId: String?,
    val status: JobStatus?,
    val refresh: () -> Unit,
)
