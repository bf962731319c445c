/*
 * Keeps each field of the blueprint start form in a Compose MutableState and reads or writes it
 * through helper pairs. Change handlers pass edits to the writers. The three send functions read
 * the current values when called and pass the resulting JSON request to a caller-supplied
 * sendAction callback. Cards and inspire requests share one builder, while notes builds its own
 * object with the same action, wanChars, channel and genre keys.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// State readers and writers, change handlers and request builders of the blueprint start form.

private fun readStart(startDelegate: MutableState<String>): String = startDelegate.value

/**
 * Assigning value notifies Compose readers of this state, so any UI reading the field recomposes.
 */
private fun writeStart(writeStart: MutableState<String>, value: String) {
    writeStart.value = value
}

private fun readWan(wanDelegate: MutableState<String>): String = wanDelegate.value

private fun writeWan(writeWan: MutableState<String>, value: String) {
    writeWan.value = value
}

private fun readChannel(channelDelegate: MutableState<String>): String = channelDelegate.value

private fun writeChannel(writeChannel: MutableState<String>, value: String) {
    writeChannel.value = value
}

private fun readGenre(genreDelegate: MutableState<String>): String = genreDelegate.value

private fun writeGenre(writeGenre: MutableState<String>, value: String) {
    writeGenre.value = value
}

private fun readTags(tagsDelegate: MutableState<String>): String = tagsDelegate.value

private fun writeTags(writeTags: MutableState<String>, value: String) {
    writeTags.value = value
}

private fun readStory(storyDelegate: MutableState<String>): String = storyDelegate.value

private fun writeStory(writeStory: MutableState<String>, value: String) {
    writeStory.value = value
}

private fun readNotes(notesDelegate: MutableState<String>): String = notesDelegate.value

private fun writeNotes(writeNotes: MutableState<String>, value: String) {
    writeNotes.value = value
}

private fun readExtra(extraDelegate: MutableState<String>): String = extraDelegate.value

private fun writeExtra(writeExtra: MutableState<String>, value: String) {
    writeExtra.value = value
}

/**
 * Same pattern as the text fields, but the stored value is a PlanPresetLib rather than a string.
 */
private fun readLib(libDelegate: MutableState<PlanPresetLib>): PlanPresetLib = libDelegate.value

private fun writeLib(writeLib: MutableState<PlanPresetLib>, value: PlanPresetLib) {
    writeLib.value = value
}
/**
 * Handlers store input untrimmed. Genre, story, notes and extra are trimmed only when a request is
 * built, and channel is never trimmed.
 */
private fun onStartChange(value: String, nameStart: MutableState<String>) {
    writeStart(nameStart, value)
}
private fun onChannelChange(value: String, nameChannel: MutableState<String>) {
    writeChannel(nameChannel, value)
}
private fun onGenreChange(name: String, nameGenre: MutableState<String>) {
    writeGenre(nameGenre, name)
}
private fun onStoryChange(cardText: String, nameStory: MutableState<String>) {
    writeStory(nameStory, cardText)
}
// Tags are split on ASCII commas, full-width commas and newlines; blank entries are dropped.
private fun inspireAction(
    length: Int?,
    nameChannel: MutableState<String>,
    nameGenre: MutableState<String>,
    nameTags: MutableState<String>,
    action: String,
): JSONObject {
    // For input "a, b，c\n\n d" the split gives "a", " b", "c", "", " d", and trimming and
    // filtering leave ["a","b","c","d"].
    val tags = readTags(nameTags).split(',', '，', '\n').map { it.trim() }.filter { it.isNotBlank() }
    // A null length goes through the Object overload of put, which removes the key, so the request
    // then carries no wanChars.
    return JSONObject()
        .put("action", action)
        .put("wanChars", length)
        .put("channel", readChannel(nameChannel))
        .put("genre", readGenre(nameGenre).trim())
        .put("tags", JSONArray(tags))
}
private fun sendCards(
    sendAction: (JSONObject) -> Unit,
    length: Int?,
    nameChannel: MutableState<String>,
    nameGenre: MutableState<String>,
    nameTags: MutableState<String>,
) {
    // The cards request is the shared builder's output as is, with no story field.
    val req = inspireAction(length, nameChannel, nameGenre, nameTags, "cards")
    sendAction(req)
}
private fun sendInspire(
    sendAction: (JSONObject) -> Unit,
    length: Int?,
    nameChannel: MutableState<String>,
    nameGenre: MutableState<String>,
    nameTags: MutableState<String>,
    nameStory: MutableState<String>,
) {
    // The trimmed story is added to the same object the builder returned.
    val req = inspireAction(length, nameChannel, nameGenre, nameTags, "inspire")
        .put("story", readStory(nameStory).trim())
    sendAction(req)
}
private fun sendNotes(
    sendAction: (JSONObject) -> Unit,
    length: Int?,
    nameChannel: MutableState<String>,
    nameGenre: MutableState<String>,
    nameNotes: MutableState<String>,
    nameExtra: MutableState<String>,
) {
    // Notes sends the notes text and extra instead of tags, so nameTags is not read here.
    val req = JSONObject()
        .put("action", "notes")
        .put("wanChars", length)
        .put("channel", readChannel(nameChannel))
        .put("genre", readGenre(nameGenre).trim())
        .put("text", readNotes(nameNotes).trim())
        .put("extra", readExtra(nameExtra).trim())
    sendAction(req)
}
