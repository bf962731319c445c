/*
 * Summary of a cloud writer run: status, stage, model alias, counts, optional error code and
 * changed-path pairs.
 */
package com.melvania.mobile

internal data class CloudWriterRunLite(
    val id: String,
    val status: String,
    val stage: String,
    val modelAlias: String,
    val steps: Int,
    val filesChanged: Int,
    val bytesWritten: Long,
    val errorCode: String?,
    val changes: List<Pair<String, String>>,
)
