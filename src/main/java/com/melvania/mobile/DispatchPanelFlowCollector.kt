package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class DispatchPanelFlowCollector(
    private val annIdDelegate: MutableState<String?>,
    private val jobKey: String,
    private val statusDelegate: MutableState<JobStatus?>,
    private val eventsDelegate: MutableState<List<JSONObject>>,
    private val liveDelegate: MutableState<String?>
) : FlowCollector<RealtimeEvent> {

        /**
         * Only events for the currently selected annotation matter; all other event types are
         * ignored.
         */
        override suspend fun emit(value: RealtimeEvent) {
            when (value) {
                is RealtimeEvent.AnnotationUpdated -> {
                    // The selected id is read on every event, so switching annotations retargets
                    // filtering without a new collector.
                    if (value.annotationId == annIdDelegate.value) {
                        // Emit suspends until refresh finishes, delaying the next event.
                        dispatchPanelRefreshJob(jobKey, annIdDelegate, statusDelegate, eventsDelegate)
                    }
                }
                is RealtimeEvent.AgentTaskProgress -> {
                    if (value.annotationId == annIdDelegate.value) {
                        liveDelegate.value = value.text
                    }
                }
                else -> {
                }
            }
        }

}
