/*
 * Reverts a cloud writer run on the IO dispatcher and stores the reverted paths and skipped
 * path/reason pairs in revertResult. On failure it shows an error snackbar instead.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal suspend fun revertCloudWriterRunAndReport(
    id: String, revertResult: MutableState<RevertResult?>, reverting: MutableState<Boolean>,
) {
    try {
        val d = revertCloudWriterRunOnIo(id)
        val rev = d.optJSONArray("reverted")
        // A missing reverted array yields an empty list.
        val reverted = (0 until (rev?.length() ?: 0)).map { d.optJSONArray("reverted")!!.optString(it) }
        val sk = d.optJSONArray("skipped")
        // Skipped entries that are not objects are dropped
        val skipped = (0 until (sk?.length() ?: 0)).mapNotNull {
            sk?.optJSONObject(it)?.let { s -> s.optString("path") to s.optString("reason") }
        }
        revertResult.value = RevertResult(reverted, skipped)
    } catch (e: Exception) {
        // ApiException codes map to cloud-writer-specific text, and other exceptions use
        // friendlyError.
        Snack.show("撤销失败：" + if (e is ApiException) cloudWriterErrorText(e.code) else e.friendlyError(), isError = true)
    }
    // This runs after both success and failure, so the flag is cleared even after an error.
    reverting.value = false
}
