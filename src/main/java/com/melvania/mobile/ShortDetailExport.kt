/*
 * Writes the current export text as UTF-8 to a user-chosen content Uri on the IO dispatcher.
 * Success is reported by snackbar and any failure through errorState.
 */
package com.melvania.mobile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShortDetailExport(
    private val context: Context,
    private val uri: Uri,
    private val exportTextState: MutableState<String>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) {
                // A null stream is turned into an exception, so it reaches the same catch and
                // errorState message.
                val os = context.contentResolver.openOutputStream(uri)
                    ?: error("无法打开保存位置")
                os.use { it.write(exportTextState.value.toByteArray(Charsets.UTF_8)) }
            }
            Snack.show("纯正文已导出")
        } catch (e: Exception) {
            errorState.value = "导出失败：${friendlyError(e)}"
        }
    }
}
