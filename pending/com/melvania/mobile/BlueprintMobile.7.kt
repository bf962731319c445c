package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject

private fun readSelected(selected: MutableState<String>): String {
    return selected.value
}

private fun writeSelected(selected: MutableState<String>, value: String) {
    selected.value = value
}

private fun readFrom(from: MutableState<String>): String {
    return from.value
}

private fun writeFrom(from: MutableState<String>, value: String) {
    from.value = value
}

private fun readTo(to: MutableState<String>): String {
    return to.value
}

private fun writeTo(to: MutableState<String>, value: String) {
    to.value = value
}

private fun readLevel(level: MutableState<String>): String {
    return level.value
}

private fun writeLevel(level: MutableState<String>, value: String) {
    level.value = value
}

private fun readConfirmLevel(confirmLevel: MutableState<String>): String {
    return confirmLevel.value
}

private fun writeConfirmLevel(confirmLevel: MutableState<String>, value: String) {
    confirmLevel.value = value
}

private fun selectReferenceItem(id: String, selected: MutableState<String>) {
    writeSelected(selected, id)
}

private fun selectAndInspect(
    id: String,
    send: (JSONObject) -> Unit,
    selected: MutableState<String>,
) {
    // The selection is recorded before the request goes out, so it stays set even if send throws.
    writeSelected(selected, id)
    var request = JSONObject()
        .put("action", "inspect-reference")
        .put("id", id)
    send(request)
}

private fun inspectSelected(
    send: (JSONObject) -> Unit,
    selected: MutableState<String>,
) {
    var request = JSONObject()
        .put("action", "inspect-reference")
        .put("id", readSelected(selected))
    send(request)
}

// With a draft present, a level change must be confirmed first.
private fun applyLevel(
    draft: JSONObject?,
    value: String,
    level: MutableState<String>,
    confirmLevel: MutableState<String>,
) {
    // Choosing the level already in effect never asks for confirmation; otherwise the new value
    // waits in confirmLevel and level stays unchanged.
    if (((draft != null) && (value != readLevel(level)))) {
        writeConfirmLevel(confirmLevel, value)
    } else {
        writeLevel(level, value)
    }
}

private fun analyzeReference(
    send: (JSONObject) -> Unit,
    channel: String,
    genre: String,
    selected: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    level: MutableState<String>,
) {
    var request = JSONObject()
        .put("action", "reference-analyze")
        .put("id", readSelected(selected))
        .put("from", readFrom(from).toIntOrNull())
        .put("to", readTo(to).toIntOrNull())
        .put("level", readLevel(level))
        .put("channel", channel)
        .put("genre", genre.trim())
    send(request)
}

private fun readOverall(overall: MutableState<String>): String {
    return overall.value
}

private fun writeOverall(overall: MutableState<String>, value: String) {
    overall.value = value
}

private fun submitReferences(
    items: JSONArray,
    choices: SnapshotStateMap<String, ReferenceChoice>,
    send: (JSONObject) -> Unit,
    wanChars: Int?,
    genre: String,
    channel: String,
    overall: MutableState<String>,
    action: String,
) {
    var updates = JSONArray()
    // With zero items the range is empty, and an empty "items" array is still sent.
    for (index in 0..(items.length() - 1)) {
        // Entries that are not JSON objects are skipped rather than sent.
        var itemValue = items.optJSONObject(index)
        if (itemValue != null) {
            var key = itemValue.optString("slot")
            var choice = choices.get(key)
            // Items without an explicit choice keep their current values.
            if (choice == null) {
                choice = ReferenceChoice(
                    itemValue.optString("use"),
                    itemValue.optString("how"),
                    itemValue.optString("transfer"),
                )
            }
            updates.put(
                JSONObject()
                    .put("slot", key)
                    .put("use", choice.use)
                    .put("how", choice.how)
                    .put("transfer", choice.transfer),
            )
        }
    }
    var request = JSONObject()
        .put("action", action)
        .put("items", updates)
        .put("overall", readOverall(overall))
        .put("wanChars", wanChars)
        .put("genre", genre.trim())
        .put("channel", channel)
    send(request)
}
