/*
 * Filters a realtime event stream down to one annotation id and turns matching events into Compose
 * state changes. Updates go through shortDetailRefresh, which gets the same annIdState and
 * statusState.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Listens to realtime events for this annotation: refreshes on updates and shows live agent progress. */
class ShortDetailEventCollector(
    private val id: String,
    private val annIdState: MutableState<String?>,
    private val statusState: MutableState<JobStatus?>,
    private val liveProgressState: MutableState<String?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(event: RealtimeEvent) {
        when (event) {
            is RealtimeEvent.AnnotationUpdated -> {
                if (event.annotationId == id) shortDetailRefresh(annIdState, statusState)
            }
            is RealtimeEvent.AgentTaskProgress -> {
                // Each progress event replaces the previous text rather than adding to it.
                if (event.annotationId == id) liveProgressState.value = event.text
            }
            else -> {}
        }
    }
}
