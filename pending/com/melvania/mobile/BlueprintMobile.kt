package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// BlueprintControls reads the blueprint of the current annotation, shows its
// fields and the actions that edit, redo, confirm or land it, and hosts the
// dialogs for those steps.
@Composable
private fun BlueprintControls(
    wsId: String,
    wsName: String,
    view: DispatchView,
    openAnnotation: (String) -> Unit,
) {
    // Without an annotation id nothing renders.
    val annId = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // All state is keyed by annId, so switching annotations drops the loaded blueprint and closes
    // any open dialog.
    val blueprint = remember(annId) { mutableStateOf<JSONObject?>(null) }
    val error = remember(annId) { mutableStateOf<String?>(null) }
    val busy = remember(annId) { mutableStateOf(false) }
    val reload = remember(annId) { mutableIntStateOf(0) }
    val showStart = remember(annId) { mutableStateOf(false) }
    val fieldToEdit = remember(annId) { mutableStateOf<String?>(null) }
    val redoField = remember(annId) { mutableStateOf<String?>(null) }
    val showLanding = remember(annId) { mutableStateOf(false) }
    val showShelf = remember(annId) { mutableStateOf(false) }

    // Re-reads when the annotation, the job phase or reply changes, or when the reload counter is
    // bumped; outside WAITING the last loaded blueprint stays as it was.
    LaunchedEffect(annId, view.status?.phase, view.status?.reply, reload.intValue) {
        if (view.status?.phase != JobPhase.WAITING) return@LaunchedEffect
        try {
            val bytes = readWorkspaceText(wsId, "写作任务/蓝图规划-手机-$annId.json")
            blueprint.value = bytes?.let(::JSONObject)
            // A missing file clears the blueprint and shows a retry hint; a parse failure goes to
            // the catch and keeps the previous blueprint.
            error.value = if (bytes == null) "还没有读到蓝图规划，请稍后重新读取。" else null
        } catch (exc: Exception) {
            error.value = "读取蓝图失败：${friendlyError(exc)}"
        }
    }
    // Until one blueprint has been parsed, only the error message renders and the rest of the
    // controls are skipped.
    val data = blueprint.value ?: run {
        error.value?.let { message ->
            Text(message, color = MelvaNiaTheme.amber)
        }
        return
    }
    // Every action is gated on this: the job must be waiting for input and no send may be in
    // flight.
    val waiting = view.status?.phase == JobPhase.WAITING && !busy.value
    error.value?.let { message -> Text(message, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    // This asks the job to rebuild the blueprint, unlike the button below, which only re-reads the
    // file by bumping the reload counter.
    TextButton(
        onClick = {
            sendBlueprintControls(scope, busy, error, view, annId, JSONObject().put("action", "refresh"))
        },
        enabled = waiting,
    ) { Text("重新读取") }
    TextButton(onClick = { reload.intValue += 1 }, enabled = waiting) { Text("刷新内容") }

    val template = data.optJSONObject("blueprint")
    // A present but JSON-null confirmedAt still counts as unconfirmed.
    val confirmed = template != null && !template.isNull("confirmedAt")
    // A missing "applicable" object or "ok" flag counts as not applicable.
    val applicable = data.optJSONObject("applicable")?.optBoolean("ok") == true
    if (!applicable && !confirmed) {
        Text("这本书已有规划或锚点卡，或当前空间不能使用蓝图模式。可继续九步规划。", color = MelvaNiaTheme.amber, fontSize = 12.sp)
    }
    if (confirmed) {
        Text("蓝图已确认写入，接下来可从九步规划第 4 步继续。", color = MelvaNiaTheme.primary, fontSize = 12.sp)
    }
    template?.let {
        val fields = it.optJSONObject("fields") ?: JSONObject()
        Text("蓝图内容", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
        blueprintFields.forEach { (key, title) ->
            val field = fields.optJSONObject(key) ?: return@forEach
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MelvaNiaTheme.surfaceCard) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Any origin other than author or confirmed, including a missing one, shows as
                    // assistant-completed.
                    val origin = when (field.optString("origin")) {
                        "author" -> "作者原设"
                        "confirmed" -> "已确认"
                        else -> "助手补全"
                    }
                    Text("$title · $origin", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(blueprintValueText(key, field.opt("value")), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    // Per-field edit and redo are hidden once the blueprint is confirmed.
                    if (!confirmed) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { fieldToEdit.value = key }, enabled = waiting) { Text("编辑") }
                        TextButton(onClick = { redoField.value = key }, enabled = waiting) { Text("重做") }
                    }
                }
            }
        }
        if (!confirmed) {
            TextButton(
                onClick = { sendBlueprintControls(scope, busy, error, view, annId, JSONObject().put("action", "redo-all")) },
                enabled = waiting && applicable,
            ) { Text("整篇重做") }
            Button(onClick = { showLanding.value = true }, enabled = waiting && applicable) { Text("确认蓝图并写入") }
            TextButton(onClick = { showStart.value = !showStart.value }, enabled = waiting && applicable) {
                Text(if (showStart.value) "收起新起点" else "重新选择起点")
            }
        }
    }
    // The start form shows when no blueprint exists yet, or when the user opens it to pick a new
    // starting point.
    if (applicable && !confirmed && (template == null || showStart.value)) {
        BlueprintStartForm(
            data,
            waiting,
            { body -> sendBlueprintControls(scope, busy, error, view, annId, body) },
            { showShelf.value = true },
        )
    }
    if (showShelf.value) {
        ReferenceShelfDialog(
            wsId,
            wsName,
            onDismiss = { showShelf.value = false },
            onOpenFile = { path ->
                showShelf.value = false
                openAnnotation(path)
            },
        )
    }

    fieldToEdit.value?.let { key ->
        val field = template?.optJSONObject("fields")?.optJSONObject(key) ?: return@let
        BlueprintFieldDialog(
            key = key,
            field = field,
            enabled = waiting,
            error = view.status?.detail,
            onDismiss = { fieldToEdit.value = null },
            onSave = { value ->
                sendBlueprintControls(
                    scope,
                    busy,
                    error,
                    view,
                    annId,
                    JSONObject().put("action", "edit").put("key", key).put("value", value),
                )
            },
        )
    }
    redoField.value?.let { key ->
        var note by remember(key) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { redoField.value = null },
            title = { Text("重做${blueprintFields.first { it.first == key }.second}") },
            text = {
                OutlinedTextField(
                    note,
                    { note = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("重做说明") },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sendBlueprintControls(
                            scope,
                            busy,
                            error,
                            view,
                            annId,
                            JSONObject().put("action", "redo").put("key", key).put("note", note),
                        )
                        redoField.value = null
                    },
                    enabled = waiting,
                ) { Text("重做") }
            },
            dismissButton = { TextButton(onClick = { redoField.value = null }) { Text("取消") } },
        )
    }
    if (showLanding.value) {
        // A missing preview counts as empty, so nothing conflicts.
        val preview = data.optJSONArray("preview") ?: JSONArray()
        // Any conflicting target disables the final write, since landing does not overwrite files
        // with different content.
        val conflict = (0 until preview.length()).any {
            preview.optJSONObject(it)?.optString("status") == "conflict"
        }
        AlertDialog(
            onDismissRequest = { showLanding.value = false },
            title = { Text("写入前预览") },
            text = {
                Column(
                    Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text("将生成作者简介、锚点卡和规划第 1–3 步，不覆盖内容不同的已有文件。")
                    for (index in 0 until preview.length()) {
                        val item = preview.optJSONObject(index) ?: continue
                        val status = when (item.optString("status")) {
                            "same" -> "已有相同内容"
                            "conflict" -> "已有不同内容"
                            else -> "新建"
                        }
                        // optString gives "null" for a JSON null path
                        val name = item.optString("path").takeIf { it.isNotBlank() && it != "null" }
                            ?: item.optString("label")
                        Text(name + " · " + status, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sendBlueprintControls(scope, busy, error, view, annId, JSONObject().put("action", "land"))
                        showLanding.value = false
                    },
                    enabled = waiting && !conflict,
                ) { Text("确认写入") }
            },
            dismissButton = { TextButton(onClick = { showLanding.value = false }) { Text("返回改") } },
        )
    }
}
