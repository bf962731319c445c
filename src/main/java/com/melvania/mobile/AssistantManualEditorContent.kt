/*
 * Renders the body of an assistant configuration dialog, which either picks smart configuration or
 * builds a manual capability configuration. Every edit goes straight into state holders that the
 * caller supplies, so the caller owns the values and they survive recomposition. The save button
 * passes null to onSave in smart mode. Otherwise it passes a JSON object built from the fields,
 * the parsed levels and the flag map.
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own. Each constructor value is hoisted state or a callback, and reading
 * the .value of one inside invoke makes the content recompose when it changes.
 */
internal class AssistantManualEditorContent(
    private val smart: MutableState<Boolean>,
    private val context: MutableState<String>,
    private val output: MutableState<String>,
    private val flags: SnapshotStateMap<String, Boolean>,
    private val levels: MutableState<String>,
    private val mapping: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSave: (JSONObject?) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("助手配置", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Row {
                Checkbox(smart.value, { smart.value = it })
                Text("智能配置", modifier = Modifier.padding(top = 12.dp))
            }
            // The manual fields leave composition in smart mode, but their values live in the
            // holders, so they come back when the box is unchecked.
            if (!smart.value) {
                // Drops non-digit characters on every keystroke, so pasting "12k8" stores "128".
                // An empty string can still be stored.
                OutlinedTextField(
                    context.value,
                    { context.value = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("上下文窗口") }
                )
                OutlinedTextField(
                    output.value,
                    { output.value = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("最大输出 Token") }
                )
                // Each first item is both the map key that this row toggles and the JSON key
                // written on save.
                listOf(
                    "supportsImage" to "图片输入",
                    "supportsVideo" to "视频输入",
                    "supportsPdf" to "PDF 输入",
                    "supportsJsonSchemaOutput" to "结构化输出",
                    "supportsNativeWebSearch" to "联网搜索",
                    "supportsMidConversationSystem" to "对话中系统消息"
                ).forEach { (key, label) ->
                    Row {
                        // A key that is missing from the map reads as unchecked, and the first
                        // toggle inserts it.
                        Checkbox(flags[key] == true, { flags[key] = it })
                        Text(label, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                OutlinedTextField(
                    levels.value,
                    { levels.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("推理等级") }
                )
                OutlinedTextField(
                    mapping.value,
                    { mapping.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("推理等级映射") },
                    minLines = 2
                )
            }
            Row {
                TextButton(onDismiss) { Text("取消") }
                Button(
                    {
                        if (smart.value) {
                            onSave(null)
                        } else {
                            // Splits on both the ASCII comma and the full-width comma, so
                            // "low，high, " becomes ["low", "high"].
                            val validLevels = levels.value.split(',', '，')
                                .map(String::trim)
                                .filter(String::isNotBlank)
                            // Runs only when the enabled check has seen both numbers parse to
                            // positive Ints, so toInt gets input that toIntOrNull already
                            // accepted. A value past Int range gives null and keeps the button
                            // disabled.
                            onSave(
                                JSONObject()
                                    .put("contextWindow", context.value.toInt())
                                    .put("maxOutputTokens", output.value.toInt())
                                    .put("reasoningLevels", JSONArray(validLevels))
                                    .put("reasoningLevelMap", mapping.value.trim())
                                    .apply {
                                        // Writes only the keys that are present in the map. A flag
                                        // that was never toggled is absent from the JSON rather
                                        // than false.
                                        flags.forEach { (key, value) -> put(key, value) }
                                    }
                            )
                        }
                    },
                    // Manual mode needs positive sizes, at least one level and a mapping
                    enabled = smart.value || (
                        (context.value.toIntOrNull() ?: 0) > 0 &&
                            (output.value.toIntOrNull() ?: 0) > 0 &&
                            levels.value.split(',', '，').any(String::isNotBlank) &&
                            mapping.value.isNotBlank()
                    )
                ) { Text("保存") }
            }
        }
    }
}
