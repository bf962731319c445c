/*
 * Fetches the annotation's events and copies each array object, in order, into events; errors
 * propagate.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun loadAnnotationEvents(annId: String, events: MutableState<List<JSONObject>>) {
    val arr = Api.annotationEvents(annId)
    events.value = (0 until arr.length()).map { arr.getJSONObject(it) }
}
