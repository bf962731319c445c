/*
 * Builds the editing form for one blueprint field and hands the edited result back through onSave.
 * The key string picks both which inputs are shown and the shape of the saved value: a JSONObject,
 * a value built by linesArray, or a plain string. Every input reads and writes MutableState
 * holders passed in by the caller, so edits survive recomposition and the caller sees them.
 * Content can be called repeatedly; the class keeps no state of its own.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

/**
 * The states a, b and c are shared by the "conflict" and "hooks" layouts, so the caller must fill
 * them to match the key. The selected state indexes the filtered option list, not the raw lines.
 */
class BlueprintFieldDialogContent(
    private val label: String,
    private val key: String,
    private val options: MutableState<String>,
    private val reason: MutableState<String>,
    private val a: MutableState<String>,
    private val b: MutableState<String>,
    private val c: MutableState<String>,
    private val text: MutableState<String>,
    private val status: String?,
    private val selected: MutableIntState,
    private val value: Any?,
    private val onDismiss: () -> Unit,
    private val onSave: (Any) -> Unit,
    private val ready: Boolean,
) {

    @Composable
    fun Content() {
        // Height is capped at 650dp and the column scrolls, so long option lists still fit inside
        // a dialog.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("编辑$label", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
            when (key) {
                "titles", "style" -> {
                    OutlinedTextField(
                        options.value,
                        { options.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("候选项/风格（每行一项）") },
                        minLines = 3
                    )
                    // Blank lines are dropped after trimming, so the radio indices count only real
                    // items. For options "A", "", " B", the items are A and B, and clicking B sets
                    // selected to 1.
                    options.value.lines().map { it.trim() }.filter { it.isNotBlank() }.forEachIndexed { i, item ->
                        Row(verticalAlignment = Alignment.Top) {
                            RadioButton(
                                selected = selected.intValue == i,
                                onClick = { selected.intValue = i }
                            )
                            Text(item, Modifier.weight(1f))
                        }
                    }
                    // The reason input appears only for "style", and the save step writes a reason
                    // entry only for that key as well.
                    if (key == "style") {
                        OutlinedTextField(
                            reason.value,
                            { reason.value = it },
                            Modifier.fillMaxWidth(),
                            label = { Text("理由") }
                        )
                    }
                }

                "conflict", "hooks" -> {
                    // For "conflict", a, b and c save as surface, middle and core. For "hooks",
                    // they save as loop, opening and expect, and only c goes through linesArray.
                    OutlinedTextField(
                        a.value,
                        { a.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(if (key == "conflict") "外在冲突" else "开篇循环") }
                    )
                    OutlinedTextField(
                        b.value,
                        { b.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(if (key == "conflict") "内在冲突" else "读者开篇期待") }
                    )
                    OutlinedTextField(
                        c.value,
                        { c.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(if (key == "conflict") "核心冲突" else "读者后续期待") }
                    )
                }

                else -> {
                    // Whether value is a JSONArray changes only the label hint here. The saved
                    // shape is chosen by key in the save handler.
                    OutlinedTextField(
                        text.value,
                        { text.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(if (value is JSONArray) "$label（每行一项）" else label) },
                        minLines = 4
                    )
                }
            }
            // The status line is shown only when it is non-null and has visible text.
            status?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            }

            // Cancel only calls onDismiss, and nothing here resets the caller's state holders.
            Row {
                TextButton(onClick = onDismiss) { Text("取消") }
                // Saving is possible only while ready is true. Each key is mapped to its own
                // output shape. For "antiTropes", "villains" and "banned", the text field goes
                // through linesArray. Any other key that falls into the plain text field saves the
                // raw string unchanged.
                Button(
                    enabled = ready,
                    onClick = {
                        when (key) {
                            "titles", "style" -> onSave(JSONObject().put("options", linesArray(options.value)).put("chosen", selected.intValue).apply { if (key == "style") put("reason", reason.value) })
                            "antiTropes", "villains", "banned" -> onSave(linesArray(text.value))
                            "conflict" -> onSave(JSONObject().put("surface", a.value).put("middle", b.value).put("core", c.value))
                            "hooks" -> onSave(JSONObject().put("loop", a.value).put("opening", b.value).put("expect", linesArray(c.value)))
                            else -> onSave(text.value)
                        }
                    }
                ) { Text("保存") }
            }
        }
    }
}
