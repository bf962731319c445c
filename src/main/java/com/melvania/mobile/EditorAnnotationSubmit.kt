/*
 * Submits a drafted annotation for a line range of a node and reports the result. A guard blocks
 * repeat or invalid submissions, then a coroutine in the caller's scope runs the creation call on
 * the IO dispatcher. The response picks the message shown: whether assignment was asked for,
 * whether an agent task came back, and any skip reason. After a success the draft is reset and the
 * list is reloaded through the annotations, error, liveProgress and loading states. The submitting
 * flag acts as a busy lock and is cleared after success, failure or cancellation.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Creates an annotation from the draft off the main thread, reports the outcome,
// clears the draft and reloads the annotation list.
internal fun submitEditorAnnotation(
    nodeId: String,
    text: String,
    startLine: Int,
    endLine: Int,
    draft: EditorAnnotationDraft,
    assistant: MutableState<String>,
    error: MutableState<String?>,
    annotations: MutableState<List<AnnotationInfo>>,
    loading: MutableState<Boolean>,
    liveProgress: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    dirty: Boolean,
    reviewable: MutableState<Boolean>,
    submitting: MutableState<Boolean>
) {
    // skip while busy, when dirty, when not reviewable or with a blank body
    if (submitting.value || dirty || !reviewable.value || draft.body.isBlank()) return
    // Set before launching, so a second tap arriving before the coroutine starts meets the guard
    // and returns.
    submitting.value = true
    scope.launch {
        try {
            val created = withContext(Dispatchers.IO) {
                createAnnotation(
                    nodeId,
                    draft.body,
                    text,
                    startLine,
                    endLine,
                    draft.priority,
                    draft.labels,
                    draft.assign,
                    assistant.value
                )
            }
            // the created annotation and whether the agent was dispatched are reported separately
            val dispatched = created.optJSONObject("agentTask") != null
            // An empty skip reason becomes null, so the message shows no reason suffix.
            val skipReason = created.optJSONObject("annotation")
                ?.optString("agentSkippedReason")
                ?.takeIf { it.isNotEmpty() }
            val skip = agentSkipLabel(skipReason)
            if (!draft.assign) {
                Snack.show("批注已创建")
            } else if (dispatched) {
                Snack.show("批注已创建，已交给云端助手")
            } else {
                // A label "X" gives the suffix "：X". A null label gives no suffix.
                val suffix = skip?.let { "：$it" } ?: ""
                Snack.show("批注已创建，但未交给云端助手$suffix")
            }
            // The draft is reset only after a successful create, so a failure keeps the typed body
            // for a retry.
            draft.body = ""
            draft.labels = ""
            draft.priority = "normal"
            draft.composing = false
            editorAnnotationsSheetRefresh(nodeId, annotations, error, liveProgress, loading)
        } catch (t: Exception) {
            // Cancellation is rethrown so the scope stops. The flag is cleared first because the
            // throw skips the reset at the end.
            if (t is CancellationException) {
                submitting.value = false
                throw t
            }
            // an IllegalStateException carries its own message
            val msg = when (t) {
                is IllegalStateException -> t.message ?: "正文已变更"
                else -> friendlyError(t)
            }
            Snack.show("创建批注失败：$msg", true)
        }
        submitting.value = false
    }
}
