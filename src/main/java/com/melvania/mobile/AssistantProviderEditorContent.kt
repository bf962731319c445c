/*
 * Renders a scrollable Compose form for adding or editing a provider with one or more assistants,
 * and turns its contents into JSON for the caller's callbacks. Every editable value lives in a
 * MutableState, SnapshotStateList or SnapshotStateMap passed in by the caller, so edits write
 * straight back to the caller and trigger recomposition; the class keeps no state of its own. The
 * presets map is only read, to show capability facts per assistant. The test button builds a
 * request for onTest and the save button builds a provider object plus a key decision for onSave;
 * while busy, test, cancel and save are all disabled.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * existing switches between add and edit mode, initial supplies the saved provider's id and hasKey
 * flag, and configure receives the index of the assistant whose capability button was pressed.
 */
internal class AssistantProviderEditorContent(private val existing: Boolean, private val name: MutableState<String>, private val url: MutableState<String>, private val key: MutableState<String>, private val clearKey: MutableState<Boolean>, private val initial: JSONObject, private val assistants: SnapshotStateList<AssistantForm>, private val error: String?, private val apiType: MutableState<String>, private val presets: SnapshotStateMap<String, JSONObject>, private val configure: MutableState<Int?>, private val enabled: MutableState<Boolean>, private val onTest: (JSONObject) -> Unit, private val busy: Boolean, private val onDismiss: () -> Unit, private val onSave: (JSONObject, String?) -> Unit) {
    @Composable
    operator fun invoke() {
        // The height cap combined with verticalScroll keeps a long assistant list scrollable
        // inside a bounded area.
        Column(Modifier.fillMaxWidth().heightIn(max = 720.dp).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (existing) "编辑供应商" else "添加供应商",
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("供应商名称") }, singleLine = true)
            Text("请求方式", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip stores a fixed wire value in apiType while the label is display only;
                // an apiType outside these three leaves no chip selected but is still saved as is.
                for ((type, label) in listOf("openai-chat-completions" to "OpenAI 兼容", "anthropic-messages" to "Anthropic", "openai-responses" to "Responses")) FilterChip(selected = apiType.value == type, onClick = { apiType.value = type }, label = { Text(label) })
            }
            OutlinedTextField(value = url.value, onValueChange = { url.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("API 地址") }, singleLine = true)
            // Typing any non-empty key unchecks the clear option, so a new key and a clear request
            // are never pending together.
            OutlinedTextField(value = key.value, onValueChange = {
                key.value = it
                if (it.isNotEmpty()) clearKey.value = false
            }, modifier = Modifier.fillMaxWidth(), label = { Text(if (existing) "API 密钥（留空保持不变）" else "API 密钥") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // Only shown when editing a provider whose initial JSON reports a saved key; checking
            // the box also empties the key field.
            if (existing && initial.optBoolean("hasKey")) Row(verticalAlignment = Alignment.Top) {
                Checkbox(clearKey.value, onCheckedChange = {
                    clearKey.value = it
                    if (it) key.value = ""
                })
                Text("清除已保存的密钥", Modifier.padding(top = 12.dp), fontSize = 12.sp)
            }
            // Each field edit stores a copy of the assistant back at the same index, and the
            // snapshot list observes that replacement.
            for (index in assistants.indices) {
                val assistant = assistants[index]
                HorizontalDivider()
                Text("助手 ${index + 1}", fontWeight = FontWeight.SemiBold)
                OutlinedTextField(value = assistant.id, onValueChange = {
                    assistants[index] = assistant.copy(id = it)
                }, modifier = Modifier.fillMaxWidth(), label = { Text("助手 ID") }, singleLine = true)
                OutlinedTextField(value = assistant.name, onValueChange = {
                    assistants[index] = assistant.copy(name = it)
                }, modifier = Modifier.fillMaxWidth(), label = { Text("显示名称") }, singleLine = true)
                // Presets are keyed by model id and base URL.
                val capability = presets[assistant.id.trim() + "\n" + url.value.trim()]
                // The lookup key joins trimmed id and trimmed URL with a newline, so id " m1" with
                // URL "api " looks up "m1\napi"; no match shows no facts line.
                if (capability != null) {
                    // listOfNotNull drops absent facts: a blank display name and zero or missing
                    // token counts are skipped, so contextWindow 128000 plus supportsImage gives
                    // "上下文 128000 · 图片".
                    val facts = listOfNotNull(
                        capability.optString("displayName").assistantDisplayText().takeIf { it.isNotBlank() },
                        capability.optInt("contextWindow").takeIf { it > 0 }?.let { "上下文 $it" },
                        capability.optInt("maxOutputTokens").takeIf { it > 0 }?.let { "输出 $it" },
                        if (capability.optBoolean("supportsImage")) "图片" else null,
                        if (capability.optBoolean("supportsPdf")) "PDF" else null,
                    )
                    Text(facts.joinToString(" · "), color = MelvaNiaTheme.textSecondary, fontSize = 11.sp)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The label marks assistants whose manual capability object is non-null.
                    TextButton(onClick = { configure.value = index }) { Text(if (assistant.manual != null) "能力配置（已自定义）" else "能力配置") }
                    // Removal is offered only while more than one assistant exists, so this button
                    // never empties the list.
                    if (assistants.size > 1) TextButton({ assistants.removeAt(index) }) { Text("移除") }
                }
            }
            // New rows start blank with no manual capabilities; rows left with a blank id are
            // ignored by test and save.
            TextButton({ assistants.add(AssistantForm("", "", null)) }) { Text("添加助手") }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Checkbox(enabled.value, onCheckedChange = { enabled.value = it })
                Text("启用此供应商", Modifier.padding(top = 12.dp))
            }
            // A non-null error from the caller appears in amber above the action buttons.
            error?.let { Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A new provider has no id, so the test uses "probe". The model is the first
                // assistant with a non-blank id, which the enabled rule guarantees exists. With a
                // key entered, name and URL must be non-blank; without one, only an existing
                // provider with a saved key can be tested.
                TextButton(onClick = {
                    val id = initial.optString("id").ifBlank { "probe" }
                    // Without a newly entered key the test relies on the saved provider.
                    onTest(JSONObject().put("action", "test").put("model", JSONObject().put("providerId", id).put("modelId", assistants.first { it.id.isNotBlank() }.id.trim())).apply {
                        if (key.value.isNotBlank()) put("provider", JSONObject().put("id", id).put("name", name.value.trim()).put("apiType", apiType.value).put("baseUrl", url.value.trim())).put("apiKey", key.value.trim())
                    })
                }, enabled = !busy && assistants.any { it.id.isNotBlank() } && if (key.value.isNotBlank()) name.value.trim().isNotBlank() && url.value.trim().isNotBlank() else existing && initial.optBoolean("hasKey")) { Text(if (busy) "测试中…" else "测试连接") }
                // Cancel is disabled while an operation is busy.
                TextButton(onDismiss, enabled = !busy) { Text("取消") }
                // Save keeps only assistants with non-blank ids, trims id and name, and copies
                // manual only when present; id is added only when editing. The second onSave
                // argument is "" when clearing is requested, null when the key field is blank,
                // otherwise the typed key.
                Button(onClick = {
                    val models = JSONArray()
                    for (assistant in assistants.filter { it.id.isNotBlank() }) models.put(JSONObject().put("id", assistant.id.trim()).put("name", assistant.name.trim()).also { object_ -> assistant.manual?.let { object_.put("manual", it) } })
                    val provider = JSONObject().put("name", name.value.trim()).put("apiType", apiType.value).put("baseUrl", url.value.trim()).put("models", models).put("enabled", enabled.value)
                    if (existing) provider.put("id", initial.optString("id"))
                    onSave(provider, if (clearKey.value) "" else key.value.takeIf { it.isNotBlank() })
                }, enabled = !busy && name.value.trim().isNotBlank() && url.value.trim().isNotBlank() && assistants.any { it.id.isNotBlank() }) { Text(if (busy) "保存中…" else "保存") }
            }
        }
    }
}
