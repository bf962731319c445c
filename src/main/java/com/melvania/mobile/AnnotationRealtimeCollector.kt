/*
 * Reacts to realtime events for the open annotation: an update to it or any relocation reloads the
 * detail through loadAnnotationDetail, and agent progress for it updates liveProgress; other
 * events are ignored.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class AnnotationRealtimeCollector(private val annId: String, private val scope: CoroutineScope, private val loading: MutableState<Boolean>, private val ann: MutableState<AnnotationInfo?>, private val replies: MutableState<List<ReplyInfo>>, private val timelineEvents: MutableState<List<JSONObject>>, private val loadError: MutableState<String?>, private val toast: MutableState<String?>, private val liveProgress: MutableState<String?>) : FlowCollector<RealtimeEvent> {

    override suspend fun emit(value: RealtimeEvent) {
        when {
            value is RealtimeEvent.AnnotationUpdated && value.annotationId == annId -> loadAnnotationDetail(scope, loading, annId, ann, replies, timelineEvents, loadError, toast)
            // There is no id check here, so every relocation triggers a reload.
            value is RealtimeEvent.AnnotationRelocated -> loadAnnotationDetail(scope, loading, annId, ann, replies, timelineEvents, loadError, toast)
            // Only the latest progress text is kept; each event overwrites the previous one.
            value is RealtimeEvent.AgentTaskProgress && value.annotationId == annId -> liveProgress.value = value.text
            else -> Unit
        }
    }
}
