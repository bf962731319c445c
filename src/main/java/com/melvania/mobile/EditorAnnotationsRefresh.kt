/*
 * Loads all annotations for a node page by page on the IO dispatcher and publishes them into the
 * Compose states. It then seeds liveProgress with the latest progress text of each annotation
 * whose agent is active. loading is set to false once the work ends or an Exception is caught.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun editorAnnotationsSheetRefresh(
    nodeId: String,
    annotations: MutableState<List<AnnotationInfo>>,
    error: MutableState<String?>,
    liveProgress: SnapshotStateMap<String, String>,
    loading: MutableState<Boolean>,
) {
    try {
        val all = withContext(Dispatchers.IO) {
            val acc = mutableListOf<AnnotationInfo>()
            var cursor: String? = null
            // Follow nextCursor until the last page.
            do {
                val j = Api.fileAnnotationsPage(nodeId, cursor)
                // A page without an items array counts as empty instead of failing.
                val items = j.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) acc += AnnotationInfo(items.getJSONObject(i))
                // A null nextCursor ends the loop.
                cursor = j.optNullableString("nextCursor")
            } while (cursor != null)
            acc
        }
        annotations.value = all
        error.value = null
        // runCatching drops annotations whose event fetch or parse fails, so one bad log does not
        // fail the refresh.
        val seeds = withContext(Dispatchers.IO) {
            all.filter { it.agentStatus in AGENT_ACTIVE_STATES && it.agentTaskId != null }
                .mapNotNull { a ->
                    runCatching {
                        val events = Api.annotationEvents(a.id)
                        val list = (0 until events.length()).map { events.getJSONObject(it) }
                        val snap = runLogOf(list).latestProgress
                        if (snap != null && snap.text != null) a.agentTaskId!! to snap.text else null
                    }.getOrNull()
                }
        }
        for ((taskId, text) in seeds) {
            if (taskId !in liveProgress) liveProgress[taskId] = text   // entries already in liveProgress are kept
        }
    } catch (e: Exception) {
        // A paging failure leaves annotations at their previous value.
        error.value = friendlyError(e)
    }
    loading.value = false
}
