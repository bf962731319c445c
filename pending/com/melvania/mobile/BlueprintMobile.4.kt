package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun selectStartOption(value: String, startState: MutableState<String>) {
    startState.value = value
}

private fun selectChannelOption(value: String, channelState: MutableState<String>) {
    channelState.value = value
}

private fun selectGenreOption(name: String, genreState: MutableState<String>) {
    genreState.value = name
}

private fun pickCard(cardText: String, storyState: MutableState<String>) {
    storyState.value = cardText
}

/**
 * Same message type as submitStory, but with an empty input, asking for directions rather than a
 * full blueprint.
 */
private fun submitStart(send: (JSONObject) -> Unit, length: Int?, channelState: MutableState<String>, genreState: MutableState<String>, tagsState: MutableState<String>) {
    send(
        JSONObject()
            .put("type", "blueprint_start")
            .put("length", length)
            .put("channel", channelState.value)
            .put("genre", genreState.value.trim())
            .put("tags", tagsState.value.trim())
            .put("input", "")
    )
}

private fun submitStory(send: (JSONObject) -> Unit, length: Int?, channelState: MutableState<String>, genreState: MutableState<String>, tagsState: MutableState<String>, storyState: MutableState<String>) {
    send(
        JSONObject()
            .put("type", "blueprint_start")
            .put("length", length)
            .put("channel", channelState.value)
            .put("genre", genreState.value.trim())
            .put("tags", tagsState.value.trim())
            .put("input", storyState.value.trim())
    )
}

/**
 * Carries no tags. Genre may be blank, since this mode lets the assistant infer it.
 */
private fun submitNotes(send: (JSONObject) -> Unit, length: Int?, channelState: MutableState<String>, genreState: MutableState<String>, notesState: MutableState<String>, extraState: MutableState<String>) {
    send(
        JSONObject()
            .put("type", "blueprint_notes")
            .put("length", length)
            .put("channel", channelState.value)
            .put("genre", genreState.value.trim())
            .put("notes", notesState.value.trim())
            .put("extra", extraState.value.trim())
    )
}

@Composable
private fun BlueprintStartForm(data: JSONObject, ready: Boolean, send: (JSONObject) -> Unit, openShelf: () -> Unit) {
    val startState = rememberSaveable { mutableStateOf("inspire") }
    val wanState = rememberSaveable { mutableStateOf("50") }
    val channelState = rememberSaveable { mutableStateOf("男频") }
    val genreState = rememberSaveable { mutableStateOf("") }
    val tagsState = rememberSaveable { mutableStateOf("") }
    val storyState = rememberSaveable { mutableStateOf("") }
    val notesState = rememberSaveable { mutableStateOf("") }
    val extraState = rememberSaveable { mutableStateOf("") }
    // Starts from the current snapshot, which may be null, so chips can show before the load
    // finishes. Plain remember means the load runs again when the composable is recreated.
    val libState = remember { mutableStateOf<PlanPresetLib?>(PlanPresetRepo.snapshot()) }
    // Load the preset library off the main thread once.
    LaunchedEffect(Unit) {
        libState.value = withContext(Dispatchers.IO) { PlanPresetRepo.load() }
    }
    // Null unless the field parses to 1–1000, and every submit button stays disabled while it is
    // null. "0", an empty field or "2000" all give null.
    val length = wanState.value.toIntOrNull()?.takeIf { it in 1..1000 }
    HorizontalDivider()
    Text("选择蓝图起点", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((value, title) in listOf("inspire" to "灵感向导", "notes" to "整理我的设定", "reference" to "参考一本书")) {
            FilterChip(selected = startState.value == value, onClick = { selectStartOption(value, startState) }, label = { Text(title) })
        }
    }
    OutlinedTextField(
        value = wanState.value,
        onValueChange = { wanState.value = it.filter { c -> c.isDigit() }.take(4) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("篇幅（万字）") },
        supportingText = {
            Text(length?.let { "约 ${it * 5} 章 · ${(it * 5 + 49) / 50} 卷" } ?: "填写 1–1000 的整数")
        },
        singleLine = true,
    )
    Text("频道", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The empty channel ("未定") is offered only outside "inspire". If it was picked in another
        // mode and the user switches to "inspire", no chip is selected and the inspire buttons
        // stay disabled until a channel is chosen.
        for (value in if (startState.value == "inspire") listOf("男频", "女频") else listOf("", "男频", "女频")) {
            FilterChip(selected = channelState.value == value, onClick = { selectChannelOption(value, channelState) }, label = { Text(value.ifEmpty { "未定" }) })
        }
    }
    OutlinedTextField(
        value = genreState.value,
        onValueChange = { genreState.value = it.take(20) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (startState.value == "notes") "题材（可留空，由助手判断）" else "题材") },
        singleLine = true,
    )
    if (libState.value?.genreNames?.isNotEmpty() == true) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The non-null assertion relies on the check just above.
            for (name in libState.value!!.genreNames) {
                FilterChip(selected = genreState.value == name, onClick = { selectGenreOption(name, genreState) }, label = { Text(name, fontSize = 11.sp) })
            }
        }
    }
    when (startState.value) {
        "inspire" -> {
            OutlinedTextField(
                value = tagsState.value,
                onValueChange = { tagsState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标签（可选）") },
            )
            Text("故事起点", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
            for (seed in seedsFor(libState.value?.synopses.orEmpty(), genreState.value)) {
                TextButton(onClick = { storyState.value = seed.text }, enabled = ready) { Text(seed.title) }
            }
            val cards = data.optJSONArray("cards") ?: JSONArray()
            for (i in 0 until cards.length()) {
                // Entries that are not JSON objects are skipped. Missing fields become empty
                // strings through optString.
                val card = cards.optJSONObject(i) ?: continue
                val cardText = card.optString("title") + "：" + card.optString("oneLine") + "。" + card.optString("hook")
                // Picking a card only fills the story field and sends nothing.
                TextButton(onClick = { pickCard(cardText, storyState) }, enabled = ready) { Text(cardText) }
            }
            TextButton(
                onClick = { submitStart(send, length, channelState, genreState, tagsState) },
                enabled = ready && length != null && genreState.value.isNotBlank() && channelState.value.isNotBlank(),
            ) { Text("让助手出几个方向") }
            OutlinedTextField(
                value = storyState.value,
                onValueChange = { storyState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("故事开头") },
                minLines = 3,
            )
            Button(
                onClick = { submitStory(send, length, channelState, genreState, tagsState, storyState) },
                enabled = ready && length != null && genreState.value.isNotBlank() && channelState.value.isNotBlank() && storyState.value.trim().length >= 10,
            ) { Text("生成蓝图") }
        }
        "notes" -> {
            OutlinedTextField(
                value = notesState.value,
                onValueChange = { notesState.value = it.take(8000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("我的设定") },
                minLines = 5,
            )
            OutlinedTextField(
                value = extraState.value,
                onValueChange = { extraState.value = it.take(800) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("补充要求（可选）") },
            )
            Button(
                onClick = { submitNotes(send, length, channelState, genreState, notesState, extraState) },
                enabled = ready && length != null && notesState.value.trim().length >= 30,
            ) { Text("整理成蓝图") }
        }
        else -> BlueprintReferenceForm(
            data,
            ready,
            length,
            channelState.value,
            genreState.value,
            { channelState.value = it },
            { genreState.value = it },
            send,
            openShelf,
        )
    }
}
