/*
 * Feeds realtime events into one dispatch panel's Compose state, acting only on events for the
 * annotation shown now. An annotation update triggers a full reload through
 * dispatchPanelRefreshJob, and task progress only replaces the live text. annIdState is read on
 * every event, so switching annotations needs no new collector.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class DispatchPanelFlowCollector(
    private val annIdState: MutableState<String?>,
    private val jobKey: String,
    private val statusState: MutableState<JobStatus?>,
    private val eventsState: MutableState<List<JSONObject>>,
    private val liveState: MutableState<String?>
) : FlowCollector<RealtimeEvent> {

        override suspend fun emit(value: RealtimeEvent) {
            // Any other event type is ignored.
            when (value) {
                is RealtimeEvent.AnnotationUpdated -> {
                    if (value.annotationId == annIdState.value) {
                        dispatchPanelRefreshJob(jobKey, annIdState, statusState, eventsState)
                    }
                }
                is RealtimeEvent.AgentTaskProgress -> {
                    if (value.annotationId == annIdState.value) {
                        liveState.value = value.text
                    }
                }
                else -> {
                }
            }
        }

}
