/*
 * Runs the phone side of blueprint planning for one annotation. BlueprintControls reads a
 * blueprint JSON from the workspace while the dispatch job is waiting, and renders its fields, the
 * landing preview and the start forms. Every user action becomes a JSON body that goes through
 * sendBlueprintAction, which wraps it with the marker in reply, calls Api.reply on the IO
 * dispatcher and then refreshes the DispatchView. A busy flag keyed to the annotation id allows
 * one action at a time and, together with the WAITING phase, gates the action buttons. Results
 * show up only on the next read of the blueprint file, which reruns when the status, the reply or
 * a manual reload changes.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// BlueprintControls reads the blueprint of the current annotation, shows its
// fields and the actions that edit, redo, confirm or land it, and hosts the
// dialogs for those steps.
@Composable
internal fun BlueprintControls(
    wsId: String,
    wsName: String,
    view: DispatchView,
    openAnnotation: (String) -> Unit,
) {
    // Without an annotation id nothing is composed, so every state below always belongs to one
    // concrete annotation.
    val annId = view.annotationId ?: return
    val scope = rememberCoroutineScope()
    // All of these states are keyed on annId, so switching to another annotation drops the loaded
    // blueprint, errors, open dialogs and the busy flag.
    val blueprint = remember(annId) { mutableStateOf<JSONObject?>(null) }
    val error = remember(annId) { mutableStateOf<String?>(null) }
    val busy = remember(annId) { mutableStateOf(false) }
    // A counter bumped only to re-trigger the read effect below; its value carries no meaning
    // beyond changing.
    val reload = remember(annId) { mutableIntStateOf(0) }
    val showStart = remember(annId) { mutableStateOf(false) }
    val fieldToEdit = remember(annId) { mutableStateOf<String?>(null) }
    val redoField = remember(annId) { mutableStateOf<String?>(null) }
    val showLanding = remember(annId) { mutableStateOf(false) }
    val showShelf = remember(annId) { mutableStateOf(false) }

    // Reruns whenever the annotation, the job phase or reply, or the reload counter changes, but
    // only reads while the job is WAITING; in other phases the last loaded blueprint stays on
    // screen.
    LaunchedEffect(annId, view.status?.phase, view.status?.reply, reload.intValue) {
        if (view.status?.phase != JobPhase.WAITING) return@LaunchedEffect
        try {
            val bytes = readWorkspaceText(wsId, "写作任务/蓝图规划-手机-$annId.json")
            // A missing file clears the blueprint and sets the retry hint; a malformed file throws
            // inside the JSON constructor and lands in the catch, which keeps the old blueprint.
            blueprint.value = bytes?.let(::JSONObject)
            error.value = if (bytes == null) "还没有读到蓝图规划，请稍后重新读取。" else null
        } catch (exc: Exception) {
            error.value = "读取蓝图失败：${friendlyError(exc)}"
        }
    }
    // With no blueprint loaded, only the error (if any) is shown and the composable returns early,
    // so none of the buttons or dialogs below exist yet.
    val data = blueprint.value ?: run {
        error.value?.let { message ->
            Text(message, color = MelvaNiaTheme.amber)
        }
        return
    }
    // Buttons are live only while the desktop job waits for input and no action of ours is still
    // in flight.
    val waiting = view.status?.phase == JobPhase.WAITING && !busy.value
    error.value?.let { message -> Text(message, color = MelvaNiaTheme.amber, fontSize = 12.sp) }
    // Asks the desktop side to regenerate, whereas the next button only re-reads the local file.
    TextButton(
        onClick = {
            sendBlueprintAction(scope, busy, error, view, annId, JSONObject().put("action", "refresh"))
        },
        enabled = waiting,
    ) { Text("重新读取") }
    TextButton(onClick = { reload.intValue += 1 }, enabled = waiting) { Text("刷新内容") }

    val template = data.optJSONObject("blueprint")
    // org.json's isNull is true for a missing key as well as an explicit null, so a blueprint
    // without confirmedAt counts as unconfirmed.
    val confirmed = template != null && !template.isNull("confirmedAt")
    // Only an explicit true under applicable.ok enables the blueprint actions; a missing object or
    // flag counts as not applicable.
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
        // Display order comes from blueprintFields, not from the JSON; keys missing from fields
        // are skipped.
        blueprintFields.forEach { (key, title) ->
            val field = fields.optJSONObject(key) ?: return@forEach
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MelvaNiaTheme.surfaceCard) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Any origin other than author or confirmed, including a missing one, is
                    // labelled as filled in by the assistant.
                    val origin = when (field.optString("origin")) {
                        "author" -> "作者原设"
                        "confirmed" -> "已确认"
                        else -> "助手补全"
                    }
                    Text("$title · $origin", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                    Text(blueprintValueText(key, field.opt("value")), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    // Once confirmed, fields become read-only: editing and redoing single fields
                    // are offered only before confirmation.
                    if (!confirmed) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { fieldToEdit.value = key }, enabled = waiting) { Text("编辑") }
                        TextButton(onClick = { redoField.value = key }, enabled = waiting) { Text("重做") }
                    }
                }
            }
        }
        if (!confirmed) {
            TextButton(
                onClick = { sendBlueprintAction(scope, busy, error, view, annId, JSONObject().put("action", "redo-all")) },
                enabled = waiting && applicable,
            ) { Text("整篇重做") }
            // Only opens the preview dialog; the land action is sent from that dialog's confirm
            // button.
            Button(onClick = { showLanding.value = true }, enabled = waiting && applicable) { Text("确认蓝图并写入") }
            TextButton(onClick = { showStart.value = !showStart.value }, enabled = waiting && applicable) {
                Text(if (showStart.value) "收起新起点" else "重新选择起点")
            }
        }
    }
    // The start form appears when there is no template yet, or when the user reopened it to choose
    // a new starting point, and only while blueprint mode applies and nothing is confirmed.
    if (applicable && !confirmed && (template == null || showStart.value)) {
        BlueprintStartForm(
            data,
            waiting,
            { body -> sendBlueprintAction(scope, busy, error, view, annId, body) },
            { showShelf.value = true },
        )
    }
    if (showShelf.value) {
        // Opening a file from the shelf closes the shelf first and then hands the path to the
        // caller.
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

    // The dialog only appears if the template still has this field; the key always comes from the
    // blueprintFields loop above.
    fieldToEdit.value?.let { key ->
        val field = template?.optJSONObject("fields")?.optJSONObject(key) ?: return@let
        BlueprintFieldDialog(
            key = key,
            field = field,
            ready = waiting,
            status = view.status?.detail ?: "",
            onDismiss = { fieldToEdit.value = null },
            onSave = { value ->
                sendBlueprintAction(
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
    // The key is always one of blueprintFields (set from the loop above), so the first lookup in
    // the title finds a match instead of throwing.
    redoField.value?.let { key ->
        var note by remember(key) { mutableStateOf("") }
        // The redo note is capped at 200 characters and sent with the redo action; the dialog
        // closes right away while the send runs in the background.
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
                        sendBlueprintAction(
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
        val preview = data.optJSONArray("preview") ?: JSONArray()
        // A single conflicting entry blocks landing: for example, statuses [same, conflict] make
        // conflict true and disable the confirm button, leaving only 返回改.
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
                        // Unknown or missing statuses are shown as a new file.
                        val status = when (item.optString("status")) {
                            "same" -> "已有相同内容"
                            "conflict" -> "已有不同内容"
                            else -> "新建"
                        }
                        // optString gives "null" for a JSON null path
                        val name = item.optString("path").takeIf { it.isNotBlank() && it != "null" }
                            ?: item.optString("label")
                        // Each preview line reads like "path · status", using the label when no
                        // usable path is given.
                        Text(name + " · " + status, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sendBlueprintAction(scope, busy, error, view, annId, JSONObject().put("action", "land"))
                        showLanding.value = false
                    },
                    enabled = waiting && !conflict,
                ) { Text("确认写入") }
            },
            dismissButton = { TextButton(onClick = { showLanding.value = false }) { Text("返回改") } },
        )
    }
}

// Sends an annotation action unless one is already in flight. A reply without a redispatched task
// means the desktop side did not pick the action up, which is reported through the error state.
private fun sendBlueprintAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    view: DispatchView,
    annId: String,
    action: JSONObject
) {
    // Property delegates make these locals read and write the caller's shared MutableState, so
    // every composable holding the same state sees the change.
    var busy by busyState
    var error by errorState
    // A second tap while a request is running is dropped silently, because busy is set
    // synchronously before the coroutine starts.
    if (busy) return
    busy = true
    error = null
    scope.launch {
        try {
            // The reply call is a blocking call, so it runs on Dispatchers.IO rather than the main
            // thread.
            val reply = withContext(Dispatchers.IO) { reply(annId, action) }
            // isNull is also true when the key is absent, so a reply lacking the task id is
            // treated as not picked up.
            if (reply.isNull("redispachedTaskId")) {
                val why = agentSkipLabel(reply.optString("dispatchSkipReason").takeIf { it.isNotBlank() })
                // A blank skip reason becomes null before the label lookup; with no label the
                // message has no colon part, giving "操作已保存，但电脑端没有接收，请重试。".
                error = "操作已保存，但电脑端没有接收" + (why?.let { "：$it" } ?: "") + "，请重试。"
            }
            // The view is refreshed even when the action was not picked up, so the status shown
            // matches the desktop state.
            view.refresh()
        } catch (e: Exception) {
            error = "发送失败：" + friendlyError(e)
        }
        // busy is cleared on both the success and the failure path, which re-enables the buttons
        // gated by waiting.
        busy = false
    }
}

// Closes the shelf and, when the annotation is ready, asks for a refresh.
private fun dismissShelf(
    ready: Boolean,
    showShelfState: MutableState<Boolean>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    view: DispatchView,
    annId: String
) {
    showShelfState.value = false
    if (ready) {
        sendBlueprintAction(scope, busyState, errorState, view, annId, JSONObject().put("action", "refresh"))
    }
}

private fun openFromShelf(openAnnotation: (String) -> Unit, showShelfState: MutableState<Boolean>, id: String) {
    showShelfState.value = false
    openAnnotation(id)
}

/**
 * Formats a field value for read-only display by key; wrong value types fall back to an empty
 * string (or 无 for the list keys).
 */
private fun blueprintValueText(key: String, value: Any?): String = when (key) {
    "antiTropes", "banned", "villains" -> arrayLines(value as? JSONArray).ifBlank { "无" }
    "conflict" -> (value as? JSONObject)?.let {
        "表层：" + it.optString("surface") + "\n中层：" + it.optString("middle") + "\n核心：" + it.optString("core")
    } ?: ""
    "hooks" -> (value as? JSONObject)?.let {
        "爽点循环：" + it.optString("loop") + "\n开篇钩子：" + it.optString("opening") +
            "\n期待钩子：" + arrayLines(it.optJSONArray("expect"))
    } ?: ""
    // Option lists: the chosen entry is marked with a filled dot
    "titles", "style" -> (value as? JSONObject)?.let { v ->
        val options = v.optJSONArray("options") ?: JSONArray()
        // optInt defaults to 0, so without a chosen index the first option is marked; e.g. options
        // [A, B, C] with chosen 1 give "○ A", "● B", "○ C" on three lines.
        val chosen = v.optInt("chosen")
        val lines = (0 until options.length()).joinToString("\n") { i ->
            (if (i == chosen) "●" else "○") + " " + options.optString(i)
        }
        // Only the style field shows a reason line, and only when the reason is not blank.
        val reason = if (key == "style" && v.optString("reason").isNotBlank()) {
            "\n理由：" + v.optString("reason")
        } else {
            ""
        }
        lines + reason
    } ?: ""
    else -> value?.toString() ?: ""
}

/**
 * A null array yields an empty string, because the range becomes 0 until 0; elements are joined
 * one per line via optString.
 */
private fun arrayLines(arr: JSONArray?): String =
    (0 until (arr?.length() ?: 0)).joinToString("\n") { arr?.optString(it) ?: "" }

/**
 * Inverse of arrayLines for user input: lines are trimmed and blank ones dropped, so " a \n\n b "
 * becomes ["a", "b"].
 */
internal fun linesArray(text: String): JSONArray =
    JSONArray(text.lines().map { it.trim() }.filter { it.isNotBlank() })

/**
 * The action JSON is embedded as its compact string after the 【蓝图规划】 marker, so the whole request
 * travels as one reply text.
 */
private fun reply(id: String, action: JSONObject): JSONObject =
    Api.reply(id, "【蓝图规划】$action", continueWithAgent = true)

@Composable
private fun BlueprintFieldDialog(
    key: String,
    field: JSONObject,
    ready: Boolean,
    status: String,
    onDismiss: () -> Unit,
    onSave: (Any) -> Unit
) {
    // The raw value may be a string, an array or an object, depending on the field; each state
    // below reads the shape it needs and ignores the rest.
    val value = field.opt("value")
    // Non-object values get an empty object here, so the option and part states start empty
    // (chosen 0) for plain text or list fields.
    val obj = value as? JSONObject ?: JSONObject()
    // Every piece of dialog state is re-seeded from the field whenever a different key is edited.
    val text = remember(key) {
        // List fields are edited as one item per line; anything that is neither an array nor a
        // string starts empty.
        mutableStateOf(if (value is JSONArray) arrayLines(value) else value as? String ?: "")
    }
    val options = remember(key) { mutableStateOf(arrayLines(obj.optJSONArray("options"))) }
    val selected = remember(key) { mutableIntStateOf(obj.optInt("chosen")) }
    val reason = remember(key) { mutableStateOf(obj.optString("reason")) }
    // a, b and c are shared by the two composite fields: surface, middle and core for conflict,
    // and loop, opening and expect (as lines) for hooks.
    val a = remember(key) { mutableStateOf(obj.optString(if (key == "conflict") "surface" else "loop")) }
    val b = remember(key) { mutableStateOf(obj.optString(if (key == "conflict") "middle" else "opening")) }
    val c = remember(key) {
        mutableStateOf(if (key == "conflict") obj.optString("core") else arrayLines(obj.optJSONArray("expect")))
    }
    // The key comes from the blueprintFields loop in BlueprintControls, so this lookup finds a
    // title.
    val label = blueprintFields.first { it.first == key }.second
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
            // All edit states are passed in as MutableState, so the content class reads and writes
            // the same state that was seeded above.
            BlueprintFieldDialogContent(
                label, key, options, reason, a, b, c, text, status, selected, value, onDismiss, onSave, ready,
            ).Content()
        }
    }
}

/** 蓝图的字段（键、标题），按显示顺序。 */
internal val blueprintFields = listOf(
    "titles" to "书名",
    "premise" to "故事核心",
    "style" to "文风",
    "conflict" to "三层冲突",
    "hooks" to "钩子设计",
    "villains" to "反派",
    "antiTropes" to "反套路",
    "banned" to "禁写",
)

/** 参考写法的段落槽位（键 → 标题）。 */
/** 改编程度：发给电脑端的值与标签。 */
private val ADAPTATION_LEVELS = listOf("light" to "轻度", "medium" to "中度", "deep" to "深度")

/**
 * Titles for the slot keys of reference plan items; a slot not listed here is shown by its raw
 * key.
 */
private val referenceSlots = mapOf(
    "opening" to "开篇",
    "hook" to "钩子",
    "pacing" to "节奏",
    "character" to "人物",
    "conflict" to "冲突",
)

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
 * Sends a blueprint start with an empty input, which asks for directions instead of generating
 * from a story; the calling button only enables with a valid length, a genre and a channel.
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

/**
 * Same body as submitStart, but carries the trimmed story opening as input; its button needs at
 * least 10 non-blank characters.
 */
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
 * Sends the notes start type, which carries notes and extra text instead of tags and input; the
 * genre may be blank here.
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
    // rememberSaveable keeps the form through configuration changes and process recreation; the
    // library below is only remembered.
    val startState = rememberSaveable { mutableStateOf("inspire") }
    val wanState = rememberSaveable { mutableStateOf("50") }
    val channelState = rememberSaveable { mutableStateOf("男频") }
    val genreState = rememberSaveable { mutableStateOf("") }
    val tagsState = rememberSaveable { mutableStateOf("") }
    val storyState = rememberSaveable { mutableStateOf("") }
    val notesState = rememberSaveable { mutableStateOf("") }
    val extraState = rememberSaveable { mutableStateOf("") }
    // Starts with whatever snapshot the repository already holds (possibly null) so chips can show
    // at once, and is then replaced by the ensured library.
    val libState = remember { mutableStateOf<PlanPresetLib?>(PlanPresetRepo.snapshot()) }
    // Load the preset library off the main thread once.
    LaunchedEffect(Unit) {
        libState.value = withContext(Dispatchers.IO) { PlanPresetRepo.ensure() }
    }
    // Input is limited to four digits, so values up to 9999 can be typed, but only 1–1000 count as
    // a length; e.g. "1200" gives null and disables the submit buttons.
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
        // The inspire flow offers no undecided channel; if the channel is still blank from another
        // flow, no chip is selected and the inspire buttons stay disabled until one is picked.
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
    // Genre shortcuts appear only once the preset library is loaded and has genres.
    if (libState.value?.genreNames?.isNotEmpty() == true) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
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
            // Tapping a seed only fills the story field; nothing is sent until a submit button is
            // pressed.
            for (seed in seedsFor(libState.value?.synopses.orEmpty(), genreState.value)) {
                TextButton(onClick = { storyState.value = seed.text }, enabled = ready) { Text(seed.title) }
            }
            val cards = data.optJSONArray("cards") ?: JSONArray()
            for (i in 0 until cards.length()) {
                val card = cards.optJSONObject(i) ?: continue
                // Builds the card line as "title：oneLine。hook", which is both the button text and
                // the story text it fills in.
                val cardText = card.optString("title") + "：" + card.optString("oneLine") + "。" + card.optString("hook")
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

// Reference-book form: shelf picker, level chips, section range, per-item
// choices and the save/generate buttons. Click handlers used here are
// declared below in this file:
//   selectReferenceItem(id: String, state: MutableState<String>)
//   selectAndInspect(id: String, send: (JSONObject) -> Unit, state: MutableState<String>)
//   inspectSelected(send: (JSONObject) -> Unit, state: MutableState<String>)
//   applyLevel(draft: JSONObject?, value: String, level: MutableState<String>, state: MutableState<String?>)
//   analyzeReference(send: (JSONObject) -> Unit, channel: String, genre: String, selected: MutableState<String>, from: MutableState<String>, to: MutableState<String>, level: MutableState<String>)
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
    // The selected book id, the section range (kept as text) and the level survive configuration
    // changes; the pending level lives only while composed.
    val selected = rememberSaveable { mutableStateOf("") }
    val fromText = rememberSaveable { mutableStateOf("1") }
    val toText = rememberSaveable { mutableStateOf("1") }
    val level = rememberSaveable { mutableStateOf("medium") }
    // Holds a level that waits for confirmation in the dialog below; null means no dialog.
    val pendingLevel = remember { mutableStateOf<String?>(null) }
    val draft = data.optJSONObject("referenceDraft")
    val refs = data.optJSONArray("references") ?: JSONArray()

    Text("从电脑参考书架选择", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
    if (refs.length() == 0)
        Text("参考书架为空，请先加入书籍。", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
    TextButton(openShelf, enabled = ready) { Text("打开“提炼写法”窗口") }
    // The radio only changes the local selection, while tapping the title also asks the desktop to
    // inspect that book at once.
    repeat(refs.length()) { index ->
        refs.optJSONObject(index)?.let { ref ->
            val id = ref.optString("id")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                RadioButton(
                    selected = selected.value == id,
                    onClick = { selectReferenceItem(id, selected) },
                )
                TextButton(onClick = { selectAndInspect(id, send, selected) }, enabled = ready) {
                    Text(ref.optString("title"))
                }
            }
        }
    }
    TextButton(onClick = { inspectSelected(send, selected) },
        enabled = ready && selected.value.isNotBlank(),
    ) { Text("确认选书，生成段落草稿") }

    Text("改编程度", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Level changes go through applyLevel, which defers them to a confirmation when a draft
        // exists.
        ADAPTATION_LEVELS.forEach { (mode, label) ->
            FilterChip(
                selected = level.value == mode,
                onClick = { applyLevel(draft, mode, level, pendingLevel) },
                label = { Text(label) },
                enabled = ready,
            )
        }
    }

    // The section list shows only when the book in the data matches the current selection, so
    // picking another book hides the old sections until data for the new one arrives.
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
            // Section numbers accept digits only, up to six; the order of from and to is not
            // checked here.
            OutlinedTextField(fromText.value, { value -> fromText.value = value.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f), label = { Text("起始段") }, singleLine = true)
            OutlinedTextField(toText.value, { value -> toText.value = value.filter(Char::isDigit).take(6) },
                modifier = Modifier.weight(1f), label = { Text("结束段") }, singleLine = true)
        }
        Text("最多读取 2 万字，超过时截取末段；生成时只借鉴经确认的写法。", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
        Button(
            onClick = { analyzeReference(send, channel, genre, selected, fromText, toText, level) },
            enabled = ready && fromText.value.toIntOrNull() != null && toText.value.toIntOrNull() != null && genre.isNotBlank(),
        ) { Text("提炼并保存参考要点") }
    }

    pendingLevel.value?.let { value ->
        val label = ADAPTATION_LEVELS.toMap()[value] ?: value
        AlertDialog(
            onDismissRequest = { pendingLevel.value = null },
            title = { Text("改编程度调到「$label」？") },
            text = if (value == "light") { { Text("轻度改编会更贴近原作的写法。") } } else null,
            confirmButton = {
                TextButton(
                    onClick = {
                        send(JSONObject().put("action", "reference-level").put("level", value))
                        pendingLevel.value = null
                    },
                    enabled = ready,
                ) { Text("仍然改为$label") }
            },
            dismissButton = { TextButton(onClick = { pendingLevel.value = null }) { Text("取消") } },
        )
    }

    // Everything below needs a draft that has a plan with an items array; otherwise the form ends
    // after the level chips.
    if (draft == null) return
    val plan = draft.optJSONObject("plan") ?: return
    val items = plan.optJSONArray("items") ?: return
    // Keyed on the draft's text, so each new or changed draft overwrites the channel, genre and
    // level; missing channel or genre become empty strings and a missing level becomes medium.
    LaunchedEffect(draft.toString()) {
        setChannel(draft.optString("channel"))
        setGenre(draft.optString("genre"))
        level.value = plan.optString("level", "medium")
    }
    // The user's per-slot edits and the overall strategy reset whenever the draft changes; choices
    // holds only the slots the user has touched.
    val choices = remember(draft.toString()) { mutableStateMapOf<String, ReferenceChoice>() }
    val overall = remember(draft.toString()) { mutableStateOf(draft.optString("overall")) }

    Text("参考写法 · ${plan.optString("book")}", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
    Text(draft.optString("summary"), color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
    draft.optString("warning").takeIf(String::isNotBlank)?.let {
        Text(it, color = MelvaNiaTheme.amber, fontSize = 12.sp)
    }
    repeat(items.length()) { index ->
        val item = items.optJSONObject(index) ?: return@repeat
        val slot = item.optString("slot")
        // Unedited slots fall back to the plan's own suggestion.
        val value = choices[slot] ?: ReferenceChoice(
            item.optString("use"), item.optString("how"), item.optString("transfer"))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MelvaNiaTheme.surfaceCard) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(referenceSlots[slot] ?: slot, color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold)
                Text("原作做法：${item.optString("original")}", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                // The first edit of a slot copies the current plan values into choices, so other
                // fields of that slot keep the plan's suggestion; the transfer text is capped at
                // 300 characters.
                OutlinedTextField(value.transfer, { transfer -> choices[slot] = value.copy(transfer = transfer.take(300)) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("本书怎么用此写法") }, singleLine = false)
                val exclusive = arrayLines(item.optJSONArray("exclusive")).ifBlank { "无" }
                // Only high and mid map to a higher level; any other or missing risk shows as low.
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
                // The how field is hidden for skipped slots, and its label switches when the user
                // supplies their own approach.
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
    // Every item needs a non-blank transfer text, whether edited or from the plan, and a null item
    // fails the check; e.g. unedited transfers ["x", ""] give false.
    val allChosen = (0 until items.length()).all { index ->
        val item = items.optJSONObject(index) ?: return@all false
        val value = choices[item.optString("slot")]
        return@all value?.transfer?.isNotBlank() ?: item.optString("transfer").isNotBlank()
    }
    // At least one slot must not be skipped, using the edited choice when present and the plan's
    // use otherwise.
    val anyUsed = (0 until items.length()).any { index ->
        val item = items.optJSONObject(index) ?: return@any false
        val value = choices[item.optString("slot")]
        return@any (value?.use ?: item.optString("use")) != "skip"
    }
    Row(verticalAlignment = Alignment.Top) {
        // Saving needs every transfer filled in and a genre, but no length; generating also needs
        // at least one used slot and a valid length.
        TextButton(
            onClick = {
                submitReferences(items, choices, send, length,
                    genre, channel, overall, "reference-save")
            },
            enabled = ready && allChosen && genre.isNotBlank(),
        ) { Text("保存借鉴笔记") }
        Button(
            onClick = {
                submitReferences(items, choices, send, length,
                    genre, channel, overall, "reference-generate")
            },
            enabled = ready && allChosen && anyUsed && genre.isNotBlank() && length != null,
        ) { Text("按借鉴笔记生成") }
    }
}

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

private fun readConfirmLevel(confirmLevel: MutableState<String?>): String? {
    return confirmLevel.value
}

private fun writeConfirmLevel(confirmLevel: MutableState<String?>, value: String) {
    confirmLevel.value = value
}

/**
 * Selection only, with no request; the radio button uses this.
 */
private fun selectReferenceItem(id: String, selected: MutableState<String>) {
    writeSelected(selected, id)
}

/**
 * Selects the book and requests its inspection in one step.
 */
private fun selectAndInspect(
    id: String,
    send: (JSONObject) -> Unit,
    selected: MutableState<String>,
) {
    writeSelected(selected, id)
    var request = JSONObject()
        .put("action", "inspect-reference")
        .put("id", id)
    send(request)
}

/**
 * Sends the stored selection; its button is enabled only when the id is not blank.
 */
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
    confirmLevel: MutableState<String?>,
) {
    // With a draft present, a different level is parked for confirmation; without a draft, or when
    // choosing the current level again, it is applied directly.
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
    // Unparseable range ends become null, and org.json's put then drops those keys; the genre is
    // trimmed but the channel is sent as is.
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
    // For an empty items array the range 0..-1 is empty, so an empty updates list is sent.
    for (index in 0..(items.length() - 1)) {
        var itemValue = items.optJSONObject(index)
        if (itemValue != null) {
            var key = itemValue.optString("slot")
            // choices is keyed by slot, so two items with the same slot would both take that
            // slot's edited choice.
            var choice = choices.get(key)
            // Items without an explicit choice keep their current values.
            if (choice == null) {
                choice = ReferenceChoice(
                    itemValue.optString("use"),
                    itemValue.optString("how"),
                    itemValue.optString("transfer"),
                )
            }
            // Every non-null item is sent with its effective use, how and transfer, so the desktop
            // gets the full set, not only the edits.
            updates.put(
                JSONObject()
                    .put("slot", key)
                    .put("use", choice.use)
                    .put("how", choice.how)
                    .put("transfer", choice.transfer),
            )
        }
    }
    // action tells save from generate; a null wanChars leaves the key out, which can happen with
    // the save button because it does not require a length.
    var request = JSONObject()
        .put("action", action)
        .put("items", updates)
        .put("overall", readOverall(overall))
        .put("wanChars", wanChars)
        .put("genre", genre.trim())
        .put("channel", channel)
    send(request)
}
