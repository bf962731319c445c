/*
 * Shows a dialog for editing a chapter's planning options, read from the "planningOptions" object
 * in a workbench reply. ChapterPlanningOptionsDialog turns that JSON into Compose states that are
 * remembered per data object, so a new reply resets every choice. It hands those states to
 * ChapterPlanningOptionsDialogContent, along with the method list and selection for the current
 * stage only. Chips, checkboxes and buttons in the content write straight into the shared states,
 * and each write recomposes the parent, which rebuilds the content for the current stage. Save
 * packs form, problems, researchIds and per-stage selections into a new JSONObject and passes it
 * to onSave.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own. The MutableState fields belong to the dialog function, and methods
 * and selected are the current stage's values at the moment this instance is built.
 */
private class ChapterPlanningOptionsDialogContent(
    private val problemLabels: JSONObject,
    private val methods: JSONArray?,
    private val research: JSONArray?,
    private val researchIds: MutableState<Set<String>>,
    private val form: MutableState<String>,
    private val problems: MutableState<Set<String>>,
    private val stages: List<Pair<String, String>>,
    private val stage: MutableState<String>,
    private val selections: MutableState<Map<String, List<String>>>,
    private val selected: List<String>,
    private val detail: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSave: (JSONObject) -> Unit,
    private val ready: Boolean,
) {

/** 本章规划选项内容：选择文体、问题、各阶段方法卡与参考研究，保存时组装为 JSON 交给 onSave。 */
@Composable
fun Content() {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("本章规划选项", color = MelvaNiaTheme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("文体", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only these three form values can be picked; if the saved form is anything else, no
            // chip shows as selected until the user taps one.
            listOf("long" to "长篇", "short" to "短篇", "drama" to "短剧 / 漫剧").forEach { (value, label) ->
                FilterChip(
                    selected = form.value == value,
                    onClick = { form.value = value },
                    label = { Text(label) },
                )
            }
        }
        Text("本章需要解决的问题", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp)
        // Each problemLabels key becomes one checkbox. Toggling it adds or removes the key from a
        // Set, so a key never appears twice in the saved problems.
        problemLabels.keys().asSequence().toList().forEach { key ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = problems.value.contains(key),
                    onCheckedChange = { problems.value = if (it) problems.value + key else problems.value - key },
                )
                Text(problemLabels.optString(key), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }
        }
        Text("方法卡", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "方法只作参考。修改文体或问题并保存后，会按新选择更新推荐；手动选中的方法会保留。",
            color = MelvaNiaTheme.textSecondary,
            fontSize = 11.sp,
        )
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Changing stage.value recomposes the parent, which looks up the methods and the
            // selected list for the new stage.
            stages.forEach { (key, label) -> FilterChip(stage.value == key, { stage.value = key }, { Text(label) }) }
        }
        Row {
            // "Recommend" stores an empty list for the stage, so the saved selections keep the
            // stage with []. "Clear" removes the key, so the stage is missing from the saved
            // selections.
            TextButton(onClick = { selections.value = selections.value + (stage.value to emptyList()) }) { Text("推荐") }
            TextButton(onClick = { selections.value = selections.value - stage.value }) { Text("清空") }
        }
        val methodArray = methods
        if (methodArray != null) {
            for (index in 0 until methodArray.length()) {
                // Entries that are not JSON objects are skipped without a row.
                val method = methodArray.optJSONObject(index) ?: continue
                val key = method.optString("key")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // next is built from the selected snapshot and replaces the whole list for the
                    // current stage. List minus removes only the first matching entry, so a
                    // duplicated key stays checked after one uncheck.
                    Checkbox(
                        checked = selected.contains(key),
                        onCheckedChange = { checked ->
                            val next = if (checked) selected + key else selected - key
                            selections.value = selections.value + (stage.value to next)
                        },
                    )
                    Text("$key · ${method.optString("title")}", Modifier.weight(1f), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    // detail holds a single key, so opening one method's reference closes any
                    // other. Tapping the same button again sets it to null.
                    TextButton(onClick = { detail.value = if (detail.value == key) null else key }) { Text("参考") }
                }
                // detail is not reset when the stage changes, so a method key that also exists in
                // the new stage stays expanded.
                if (detail.value == key) {
                    val prerequisites = method.optString("prerequisites")
                    val procedure = method.optString("procedure")
                    val output = method.optString("output")
                    val checks = method.optString("checks")
                    val limits = method.optString("limits")
                    Text(
                        "前提：$prerequisites\n方法：$procedure\n输出：$output\n检查：$checks\n边界：$limits",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.sp,
                    )
                    val sources = method.optJSONArray("sources")
                    // A missing sources array gives zero iterations, and non-object entries are
                    // skipped.
                    for (sourceIndex in 0 until (sources?.length() ?: 0)) {
                        val item = sources?.optJSONObject(sourceIndex) ?: continue
                        Text(
                            "${item.optString("id")} · ${item.optString("title")}\n${item.optJSONArray("paths").stringList().joinToString("\n")}",
                            color = MelvaNiaTheme.textMuted,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
        Text("参考结构研究", color = MelvaNiaTheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Shown for both a missing and an empty research array. The loop below then runs zero
        // times.
        if (research == null || research.length() == 0) {
            Text("暂无参考研究。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        }
        for (index in 0 until (research?.length() ?: 0)) {
            val item = research?.optJSONObject(index) ?: continue
            val id = item.optString("id")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(
                    checked = researchIds.value.contains(id),
                    onCheckedChange = { checked -> researchIds.value = if (checked) researchIds.value + id else researchIds.value - id },
                )
                Text("${item.optString("title")} · ${item.optString("baseName")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }
        }
        // optString gives "" for a missing id, so mapNotNull drops only non-object entries.
        // Example: researchIds {a, b} with known ids {a} leaves {b}, which shows the warning; the
        // button narrows the selection to {a}.
        val knownResearch = (0 until (research?.length() ?: 0))
            .mapNotNull { index -> research?.optJSONObject(index)?.optString("id") }
            .toSet()
        if ((researchIds.value - knownResearch).isNotEmpty()) {
            Text("部分已选研究不可用。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
            TextButton(onClick = { researchIds.value = researchIds.value intersect knownResearch }) { Text("保留可用项") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // Disabled while ready is false. Each selections entry becomes a stage key mapped to a
            // JSONArray of method keys. Sets are converted with toList, so their order follows
            // iteration order.
            Button(
                enabled = ready,
                onClick = {
                    val choice = JSONObject()
                    selections.value.forEach { (key, values) -> choice.put(key, JSONArray(values)) }
                    onSave(
                        JSONObject()
                            .put("form", form.value)
                            .put("problems", JSONArray(problems.value.toList()))
                            .put("researchIds", JSONArray(researchIds.value.toList()))
                            .put("selections", choice),
                    )
                },
            ) { Text("保存") }
        }
    }
}

}

/** The array's entries as strings; a missing array gives an empty list. */
private fun JSONArray?.stringList(): List<String> = if (this == null) emptyList() else (0 until length()).map(::optString)

/**
 * 本章规划选项窗口，数据取自工作台回复的 "planningOptions"；键在 data 上，新回复会重置所有选择。
 * 电脑端写：{form, problems:[key], researchIds:[id], selections:{阶段:[方法 key]}, problemLabels:{key:标签},
 * stages:[{key,label}], methods:{阶段:[{key,title,prerequisites,procedure,output,checks,limits,sources}]}, research:[{id,title,baseName}]}。
 */
@Composable
fun ChapterPlanningOptionsDialog(data: JSONObject, ready: Boolean, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    // A reply without planningOptions falls back to an empty object, giving no stages, methods,
    // research or choices.
    val options = data.optJSONObject("planningOptions") ?: JSONObject()
    val stages = options.optJSONArray("stages").objects().map { it.optString("key") to it.optString("label") }
    val saved = options.optJSONObject("selections") ?: JSONObject()
    // Each state is keyed on data, so these initial values are read again only when a different
    // data value arrives. Recompositions with the same data keep the user's edits.
    val form = remember(data) { mutableStateOf(options.optString("form")) }
    val problems = remember(data) { mutableStateOf(options.optJSONArray("problems").stringList().toSet()) }
    val researchIds = remember(data) { mutableStateOf(options.optJSONArray("researchIds").stringList().toSet()) }
    // Builds a map from stage to its saved method keys; a stage whose value is not an array gets
    // an empty list.
    val selections = remember(data) { mutableStateOf(saved.keys().asSequence().associateWith { saved.optJSONArray(it).stringList() }) }
    // Starts on the first stage. With no stages the key is "", and the methods lookup and the
    // selection lookup below use that empty key.
    val stage = remember(data) { mutableStateOf(stages.firstOrNull()?.first.orEmpty()) }
    val detail = remember(data) { mutableStateOf<String?>(null) }
    // The content is rebuilt on every recomposition. It reads the methods and the selection for
    // whichever stage stage.value currently names, and a stage with nothing saved gives an empty
    // selected list.
    val content = ChapterPlanningOptionsDialogContent(
        options.optJSONObject("problemLabels") ?: JSONObject(), options.optJSONObject("methods")?.optJSONArray(stage.value),
        options.optJSONArray("research"), researchIds, form, problems, stages, stage, selections,
        selections.value[stage.value].orEmpty(), detail, onDismiss, onSave, ready,
    )
    // Tapping outside or pressing back calls the same onDismiss as the Cancel button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) { content.Content() }
    }
}
