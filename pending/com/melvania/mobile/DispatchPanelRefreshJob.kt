package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Forwards all arguments unchanged to dispatchPanelRefresh.
 */
internal suspend fun dispatchPanelRefreshJob(
    jobKey: String,
    annId: MutableState<String>,
    status: MutableState<JobStatus?>,
    events: MutableState<List<JSONObject>>
) {
    dispatchPanelRefresh(jobKey, annId, status, events)
}
