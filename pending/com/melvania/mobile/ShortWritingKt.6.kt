package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Look up the dispatched job for this short, unless one is already known. A found job is
 * remembered under the short's job key; otherwise the "no job found" flag is raised.
 */
private fun shortDetailFindJob(
    scope: kotlinx.coroutines.CoroutineScope,
    annId: androidx.compose.runtime.MutableState<String?>,
    findingJob: androidx.compose.runtime.MutableState<Boolean>,
    findError: androidx.compose.runtime.MutableState<String?>,
    s: ShortRow,
    noJobFound: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A known job id means the lookup already succeeded, so repeated calls launch nothing and
    // leave the flags untouched.
    if (annId.value != null) return
    findingJob.value = true
    findError.value = null
    scope.launch {
        try {
            val found = withContext(Dispatchers.IO) { findJobFor(s) }
            if (found != null) {
                Api.rememberDispatchedJob(shortJobKey(s.wsId), found)
                annId.value = found
            }
            // Assigned on every successful lookup, so a later successful find clears a "no job
            // found" flag left by an earlier attempt; a failed lookup leaves it as it was.
            noJobFound.value = (found == null)
        } catch (e: Exception) {
            findError.value = friendlyError(e)
        }
        findingJob.value = false
    }
}

/**
 * Refresh a dispatched job's status. Does nothing while no job id is known.
 * Errors are swallowed.
 */
private suspend fun shortDetailRefresh(
    annId: androidx.compose.runtime.MutableState<String?>,
    status: androidx.compose.runtime.MutableState<JobStatus?>,
) {
    val s = annId.value ?: return
    try {
        status.value = WritingDispatch.status(s)
    } catch (e: Exception) {
        // keep the last status on failure
    }
}

/** Load the short's manuscript off the main thread; a missing manuscript becomes empty text. */
private fun shortDetailReadManuscript(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    s: ShortRow,
    manuscript: androidx.compose.runtime.MutableState<String>,
) {
    // The flag is set before the coroutine is launched, so a second call arriving before the first
    // load starts is still ignored.
    if (loading.value) return
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val text = withContext(Dispatchers.IO) { readManuscriptFor(s) }
            // On failure the previous manuscript text stays in place.
            manuscript.value = text ?: ""
        } catch (e: Exception) {
            error.value = friendlyError(e)
        }
        loading.value = false
    }
}

/** Export target picked: write the export text there, unless the picker was cancelled. */
private fun shortDetailExportPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    exportText: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    uri: android.net.Uri?,
) {
    uri ?: return
    scope.launch { exportShortDetail(context, uri, exportText, error) }
}

private suspend fun exportShortDetail(
    context: android.content.Context,
    uri: android.net.Uri,
    exportText: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    try {
        runCatching {
            // If no stream can be opened, nothing is written and no error is reported; use()
            // closes the writer, flushing the buffered text.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter()
                ?.use { it.write(exportText.value) }
        }.onFailure { error.value = friendlyError(it) }
    } catch (e: Exception) {
        error.value = friendlyError(e)
    }
}
