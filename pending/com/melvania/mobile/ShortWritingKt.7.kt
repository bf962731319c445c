/*
 * Actions for the short-writing detail screen: copying or exporting the plain section text,
 * choosing a host, loading annotation state and copying the manuscript. copyOrExportSections gets
 * the folder and section list from the run marker in the job status reply. It reads each section
 * file in a coroutine and then either copies the joined text or saves it to exportText and opens
 * the save picker.
 */
package com.melvania.mobile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 按节号顺序读出各节正文，去掉节标题后拼成纯正文；save 为 true 时导出为 .txt，否则复制到剪贴板。
private fun copyOrExportSections(
    scope: CoroutineScope,
    status: MutableState<JobStatus?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    export: ManagedActivityResultLauncher<String, Uri>,
    row: ShortRow,
    clipboard: ClipboardManager,
    exportText: MutableState<String>,
    save: Boolean,
) {
    val st0 = status.value
    // A missing run marker, short folder or section list ends the call silently, before loading or
    // error are touched.
    val mk = WritingJobs.runMarker(st0?.reply) ?: return
    val dir = mk.shortFolder ?: return
    val sections = mk.shortSections ?: return
    // Checked after the marker checks, so an early return never leaves loading set.
    if (loading.value) return
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val wsId = row.wsId
            val md = sections
                .sortedBy { it.number }
                .map { s ->
                    val path = "$dir/节/${s.number.toString().padStart(2, '0')}.md"
                    // Section 3 in folder F is read from "F/节/03.md". A missing file ends the
                    // whole operation with NOT_FOUND rather than skipping that section.
                    val text = readWorkspaceText(wsId, path)
                        ?: throw ApiException("NOT_FOUND", "没有找到第 ${s.number} 节，请刷新后重试")
                    stripShortSectionHeading(text)
                }
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
            // Sections that are blank once their heading is stripped are dropped before joining,
            // so an all-empty result reports EMPTY instead of copying nothing.
            if (md.isBlank()) throw ApiException("EMPTY", "还没有可复制的正文")
            if (save) {
                // The picker's result handler writes exportText, so the text (with one trailing
                // newline) must be set before the picker is launched.
                exportText.value = "$md\n"
                export.launch("${shortFolderName(row.title)}-纯正文.txt")
            } else {
                clipboard.setText(AnnotatedString(md))
                Snack.show("纯正文已复制")
            }
        } catch (e: Exception) {
            error.value = friendlyError(e)
        }
        // Runs after both success and a caught failure, so loading never stays set.
        loading.value = false
    }
}

private fun selectHost(id: String, selectedHost: MutableState<String?>) {
    selectedHost.value = id
}

private fun loadAnnotation(
    scope: CoroutineScope,
    annId: MutableState<String?>,
    status: MutableState<JobStatus?>,
) {
    scope.launch { loadAnnotationState(annId, status) }
}

private fun copyManuscript(clipboard: ClipboardManager, manuscript: MutableState<String?>) {
    // The manuscript must be non-null.
    clipboard.setText(AnnotatedString(manuscript.value!!))
    Snack.show("成稿已复制")
}
