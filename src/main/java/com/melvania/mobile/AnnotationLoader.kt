/*
 * Loads an annotation, its replies and, best effort, its event timeline into Compose state.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadAnnotationAndReplies(annId: String, ann: MutableState<AnnotationInfo?>, replies: MutableState<List<ReplyInfo>>, timelineEvents: MutableState<List<JSONObject>>) {
    val d = Api.annotation(annId)
    ann.value = AnnotationInfo(d)
    // optJSONArray gives null for a missing or non-array field, so replies becomes an empty list.
    val arr = d.optJSONArray("replies") ?: JSONArray()
    replies.value = (0 until arr.length()).map { ReplyInfo(arr.getJSONObject(it)) }
    // A timeline failure is swallowed so the annotation and replies still show; timelineEvents
    // keeps its previous value.
    val evs = try {
        Api.annotationEvents(annId)
    } catch (_: Exception) {
        null
    }
    if (evs != null) {
        timelineEvents.value = (0 until evs.length()).map { evs.getJSONObject(it) }
    }
}
