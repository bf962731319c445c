package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Reference-book form: shelf picker, level chips, section range, per-item
// choices and the save/generate buttons. Click handlers used here are
// declared elsewhere in this package:
//   pickReference(id: String, state: MutableState<String>)
//   pickReferenceAndSend(id: String, send: (JSONObject) -> Unit, state: MutableState<String>)
//   sendSelected(send: (JSONObject) -> Unit, state: MutableState<String>)
//   pickLevel(draft: JSONObject?, value: String, level: MutableState<String>, state: MutableState<String?>)
//   saveDraft(send: (JSONObject) -> Unit, channel: String, genre: String, selected: MutableState<String>, from: MutableState<String>, to: MutableState<String>, level: MutableState<String>)
//   submitReferences(items: JSONArray, choices: SnapshotStateMap<String, ReferenceChoice>, send: (JSONObject) -> Unit, length: Int?, genre: String, channel: String, overall: MutableState<String>, action: String)
@Composable
private fun BlueprintReferenceForm(
    data: JSONObject,
    ready: Boolean,
    length: Int?,
    channel: String,
    genre: String,
    setChannel: (String) -> Unit,
    setGenre: (String) -> Unit,
    send: (JSONObject) -> Unit,
    openShelf: () -> Unit,
) {
    val selected = rememberSaveable { mutableStateOf("") }
    val fromText = rememberSaveable { mutableStateOf("1") }
    val toText = rememberSaveable { mutableStateOf("1") }
    val level = rememberSaveable { mutableStateOf("medium") }
    // Unlike the fields above, this is not saveable, so an open confirm dialog is lost when the
    // activity is recreated.
    val pendingLevel = remember { mutableStateOf<String?>(null) }
    val draft = data.optJSONObject("referenceDraft")
    val refs = data.optJSONArray("references") ?: JSONArray()

    Text("从电脑参考书架选择", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    // The shelf button below stays available so an empty shelf can be filled.
    if (refs.length() == 0)
        Text("参考书架为空，请先加入书籍。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
    TextButton(openShelf, enabled = ready) { Text("打开“提炼写法”窗口") }
    repeat(refs.length()) { index ->
        refs.optJSONObject(index)?.let { ref ->
            val id = ref.optString("id")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                RadioButton(
                    selected = selected.value == id,
                    onClick = { pickReference(id, selected) },
                )
                // The radio button only selects a book. Tapping the title selects it and sends it
                // in one step.
                TextButton(onClick = { pickReferenceAndSend(id, send, selected) }, enabled = ready) {
                    Text(ref.optString("title"))
                }
            }
        }
    }
    // Stays disabled until a book is selected.
    TextButton(onClick = { sendSelected(send, selected) },
        enabled = ready && selected.value.isNotBlank(),
    ) { Text("确认选书，生成段落草稿") }

    Text("改编程度", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf("light" to "轻度", "medium" to "中度", "deep" to "深度").forEach { (mode, label) ->
            FilterChip(
                selected = level.value == mode,
                onClick = { pickLevel(draft, mode, level, pendingLevel) },
                label = { Text(label) },
                enabled = ready,
            )
        }
    }

    // Sections appear only when the loaded book matches the current radio selection. A book loaded
    // for another pick stays hidden.
    data.optJSONObject("referenceBook")?.takeIf { it.optString("id") == selected.value }?.let { book ->
        val sections = book.optJSONArray("sections") ?: JSONArray()
        Text("《${book.optString("title")}》· ${sections.length()} 段", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        repeat(sections.length()) { index ->
            sections.optJSONObject(index)?.let {
                Text("${it.optInt("idx")} · ${it.optString("title")} · ${it.optInt("chars")} 字",
                    color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Digits only, at most 6, so toIntOrNull never overflows Int. A cleared field parses
            // to null and disables saving.
            OutlinedTextField(fromText.value, { value -> fromText.value = value.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f), label = { Text("起始段") }, singleLine = true)
            OutlinedTextField(toText.value, { value -> toText.value = value.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f), label = { Text("结束段") }, singleLine = true)
        }
        Text("最多读取 2 万字，超过时截取末段；生成时只借鉴经确认的写法。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        // Saving also requires a non-blank genre, which is set by the caller or taken from a
        // draft.
        Button(
            onClick = { saveDraft(send, channel, genre, selected, fromText, toText, level) },
            enabled = ready && fromText.value.toIntOrNull() != null && toText.value.toIntOrNull() != null && genre.isNotBlank(),
        ) { Text("提炼并保存参考要点") }
    }

    // A non-null pending value shows the confirm dialog. Confirming sends that value as the level.
    // Cancelling or dismissing clears it without sending anything.
    pendingLevel.value?.let { value ->
        AlertDialog(
            onDismissRequest = { pendingLevel.value = null },
            title = { Text("改编程度调到「轻度」？") },
            text = { Text("轻度改编会更贴近原作的写法。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        send(JSONObject().put("action", "reference-level").put("level", value))
                        pendingLevel.value = null
                    },
                    enabled = ready,
                ) { Text("仍然改为轻度") }
            },
            dismissButton = { TextButton(onClick = { pendingLevel.value = null }) { Text("取消") } },
        )
    }

    // Everything below renders only when the draft has a plan with an items array. Any missing
    // level ends the form here.
    if (draft == null) return
    val plan = draft.optJSONObject("plan") ?: return
    val items = plan.optJSONArray("items") ?: return
    // Keyed on the draft's JSON text, so this runs once per distinct draft rather than on every
    // recomposition. It overwrites the caller's channel and genre and any local level pick with
    // the draft's values. A plan without a level resets the level to "medium".
    LaunchedEffect(draft.toString()) {
        setChannel(draft.optString("channel"))
        setGenre(draft.optString("genre"))
        level.value = plan.optString("level", "medium")
    }
    // Per-slot edits are dropped whenever the draft text changes, so edits never carry over to a
    // different plan.
    val choices = remember(draft.toString()) { mutableStateMapOf<String, ReferenceChoice>() }
    val overall = remember(draft.toString()) { mutableStateOf(draft.optString("overall")) }

    Text("参考写法 · ${plan.optString("book")}", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
    Text(draft.optString("summary"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    draft.optString("warning").takeIf(String::isNotBlank)?.let {
        Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp)
    }
    // Entries that are not objects are skipped here but still count against allChosen.
    repeat(items.length()) { index ->
        val item = items.optJSONObject(index) ?: return@repeat
        val slot = item.optString("slot")
        // Unedited slots fall back to the plan's own suggestion.
        val value = choices[slot] ?: ReferenceChoice(
            item.optString("use"), item.optString("how"), item.optString("transfer"))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MelvaNiaTheme.surfaceCard) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A slot key with no label in referenceSlots is shown as the raw key.
                Text(referenceSlots[slot] ?: slot, color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                Text("原作做法：${item.optString("original")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                // The first edit of an untouched slot stores the whole plan suggestion plus the
                // change, because the value being copied is the fallback. Input is capped at 300
                // characters.
                OutlinedTextField(value.transfer, { transfer -> choices[slot] = value.copy(transfer = transfer.take(300)) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("本书怎么用此写法") }, singleLine = false)
                // An empty exclusive list shows as "无".
                val exclusive = arrayLines(item.optJSONArray("exclusive")).ifBlank { "无" }
                // Any value other than "high" or "mid", including a missing one, shows as low.
                val risk = when (item.optString("risk")) {
                    "high" -> "高"
                    "mid" -> "中"
                    else -> "低"
                }
                Text("原作专属：$exclusive · 风险：$risk", color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                val quotes = item.optJSONArray("quotes") ?: JSONArray()
                repeat(quotes.length()) { quoteIndex ->
                    quotes.optJSONObject(quoteIndex)?.let {
                        Text("${it.optString("chapter")}：${it.optString("quote")}",
                            color = MelvaNiaTheme.textMuted, fontSize = 11.sp)
                    }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
                ) {
                    listOf(
                        "keep" to "保留思路",
                        "adapt" to "改造",
                        "mine" to "换成我的",
                        "skip" to "不用",
                    ).forEach { (mode, label) ->
                        FilterChip(
                            selected = value.use == mode,
                            onClick = { choices[slot] = value.copy(use = mode) },
                            label = { Text(label) },
                        )
                    }
                }
                // Switching to "skip" only hides the field. The typed text stays in the choice.
                if (value.use != "skip") {
                    OutlinedTextField(value.how, { how -> choices[slot] = value.copy(how = how.take(300)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (value.use == "mine") "我的写法" else "怎么用") }, singleLine = false)
                }
            }
        }
    }
    OutlinedTextField(overall.value, { overall.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text("整体策略（可留空）") }, minLines = 2)
    // Every item needs a non-blank transfer. Once a slot is edited, its own transfer decides, even
    // if it is blank and the plan's is not. A non-object entry makes this false, which disables
    // both buttons even though that entry is never drawn.
    val allChosen = (0 until items.length()).all { index ->
        val item = items.optJSONObject(index) ?: return@all false
        val value = choices[item.optString("slot")]
        return@all value?.transfer?.isNotBlank() ?: item.optString("transfer").isNotBlank()
    }
    // Generating needs at least one slot not set to "skip". Saving has no such rule.
    val anyUsed = (0 until items.length()).any { index ->
        val item = items.optJSONObject(index) ?: return@any false
        val value = choices[item.optString("slot")]
        return@any (value?.use ?: item.optString("use")) != "skip"
    }
    Row(verticalAlignment = Alignment.Top) {
        TextButton(
            onClick = {
                submitReferences(items, choices, send, length,
                    genre, channel, overall, "reference-save")
            },
            enabled = ready && allChosen && genre.isNotBlank(),
        ) { Text("保存借鉴笔记") }
        // Generating additionally needs a known length, which saving does not.
        Button(
            onClick = {
                submitReferences(items, choices, send, length,
                    genre, channel, overall, "reference-generate")
            },
            enabled = ready && allChosen && anyUsed && genre.isNotBlank() && length != null,
        ) { Text("按借鉴笔记生成") }
    }
}
