/*
 * Refreshes one node's annotation list whenever realtime events arrive, by calling loadAnnotations
 * with the shared Compose states for loading, cursor, list and error. Updates always trigger a
 * reload, whatever their workspace.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Reloads annotations on any update, or on a relocation within this workspace.
private class AnnotationCollector(
  private val wsId: String,
  private val scope: CoroutineScope,
  private val annotationsLoading: MutableState<Boolean>,
  private val nextCursor: MutableState<String?>,
  private val nodeId: String,
  private val annotations: MutableState<List<AnnotationInfo>>,
  private val annotationsError: MutableState<String?>,
) : FlowCollector<RealtimeEvent> {
  override suspend fun emit(value: RealtimeEvent) {
    when (value) {
      is RealtimeEvent.AnnotationUpdated -> loadAnnotations(scope, annotationsLoading, nextCursor, nodeId, annotations, annotationsError)
      is RealtimeEvent.AnnotationRelocated -> {
        // A relocation from another workspace is ignored: with wsId "a" and an event carrying
        // workspaceId "b", nothing reloads.
        if (value.workspaceId == wsId) loadAnnotations(scope, annotationsLoading, nextCursor, nodeId, annotations, annotationsError)
      }
      else -> Unit
    }
  }
}
