/*
 * Writes the current export text to a picked document Uri in a coroutine, and reports any failure
 * through the shared error state.
 */
package com.melvania.mobile

import kotlinx.coroutines.launch

/** Export target picked: write the export text there, unless the picker was cancelled. */
private fun shortDetailExportPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    exportText: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    uri: android.net.Uri?,
) {
    // Returns before launching, so no coroutine starts and the error state is left unchanged.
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
            // If openOutputStream returns null, the safe calls skip the write and no error is set.
            context.contentResolver.openOutputStream(uri)?.bufferedWriter()
                ?.use { it.write(exportText.value) }
        }.onFailure { error.value = friendlyError(it) }
    } catch (e: Exception) {
        error.value = friendlyError(e)
    }
}
