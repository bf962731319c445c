/*
 * Reloads job status and events for the annotation in annId into the shared Compose states. The id
 * is captured first and checked again after each network call, so a stale reply cannot overwrite a
 * newer selection.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun dispatchPanelRefreshJob(
    jobKey: String,
    annId: MutableState<String?>,
    status: MutableState<JobStatus?>,
    events: MutableState<List<JSONObject>>
) {
    dispatchPanelRefresh(jobKey, annId, status, events)
}

internal suspend fun dispatchPanelRefresh(
    jobKey: String,
    annId: MutableState<String?>,
    status: MutableState<JobStatus?>,
    events: MutableState<List<JSONObject>>,
) {
    // With no annotation selected, nothing is loaded.
    val id = annId.value ?: return
    try {
        val st = withContext(Dispatchers.IO) { Api.jobStatus(jobKey, id) }
        if (annId.value != id) return
        // A null status clears the selection, the status and the event list.
        if (st == null) {
            annId.value = null
            status.value = null
            events.value = emptyList()
        } else {
            status.value = st
            // Events load into a copy seeded with the current list, which is published only if the
            // selection is unchanged.
            val loaded = mutableStateOf(events.value)
            withContext(Dispatchers.IO) { loadAnnotationEvents(id, loaded) }
            if (annId.value == id) events.value = loaded.value
        }
    } catch (e: Exception) {
        // 刷新失败时保留上次的状态
    }
}
