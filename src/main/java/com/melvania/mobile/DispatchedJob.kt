/*
 * Records a dispatched annotation job, its short id and host status.
 */
package com.melvania.mobile

data class DispatchedJob(
    val annotationId: String,
    val shortId: String,
    val hostOnline: Boolean,
)
