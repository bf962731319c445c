/*
 * Scans a picked folder for import files off the main thread, then publishes the files, one
 * category per top-level folder and any error text through Compose state.
 */
package com.melvania.mobile

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadImportFolder(
    resolver: ContentResolver,
    uri: Uri,
    files: MutableState<List<ImportFile>?>,
    categories: MutableState<Map<String, String>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Only the scan runs on the IO dispatcher; the state writes after it resume on the
        // caller's context.
        val loaded = withContext(Dispatchers.IO) { resolver.findImportFiles(uri) }
        files.value = loaded
        // One category per distinct top-level folder of the found files
        categories.value = loaded.map { it.path.substringBefore('/', "") }.distinct().associateWith(::importCategory)
    } catch (error: Exception) {
        // On failure the list becomes null while the categories keep their previous value.
        files.value = null
        message.value = "读取目录失败：" + friendlyError(error)
    }
    // Reached after both success and a caught exception, so the busy flag clears either way.
    busy.value = false
}
