/*
 * Runs a cloud writing task for one workspace from a prompt and follows it until it ends. The
 * model list is fetched once into chips, and the start button calls createCloudWriterRunForPrompt
 * and stores the parsed run. That run's id keys a polling effect, which every two seconds requests
 * events from the last seen seq, merges them and refreshes the run until its status counts as
 * ended. An ended run with file changes can be reverted once, and the RevertResult then lists the
 * reverted and skipped paths. All state is held in remember, so it lasts only while this screen
 * stays composed.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 本书 AI 聊天：把一段要求交给云端写作，在这本云空间的书里改文件；看进度和改动，结束后可撤销。 */
@Composable
fun CloudWriterChatScreen(wsId: String, wsName: String, onBack: () -> Unit) {
    // Coroutines started from the start and revert buttons run in this scope and are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val models = remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    val model = remember { mutableStateOf<GatewayModelInfo?>(null) }
    val prompt = remember { mutableStateOf("") }
    val run = remember { mutableStateOf<CloudWriterRunLite?>(null) }
    val events = remember { mutableStateOf<List<CloudWriterEvent>>(emptyList()) }
    val pollError = remember { mutableStateOf(false) }
    val starting = remember { mutableStateOf(false) }
    val reverting = remember { mutableStateOf(false) }
    val revertResult = remember { mutableStateOf<RevertResult?>(null) }

    LaunchedEffect(Unit) {
        // On failure the list is empty, so no chips show, model stays null and the start button
        // stays disabled.
        models.value = try { mobileAgentModels(io { AgentGateway.models() }) } catch (e: Exception) { Snack.show("读取助手失败：${friendlyError(e)}"); emptyList() }
        model.value = models.value.firstOrNull()
    }
    // 运行中每 2 秒取一次新事件，按 seq 合并，直到运行结束。
    val runId = run.value?.id
    // A new run id cancels the previous loop and starts a fresh one; a null id never enters the
    // loop.
    LaunchedEffect(runId) {
        while (runId != null) {
            try {
                // The cursor is the seq of the newest held event, or 0 before any event has
                // arrived.
                val d = io { Api.cloudWriterEvents(runId, events.value.lastOrNull()?.seq ?: 0L) }
                events.value = mergeCloudWriterEvents(events.value, parseCloudWriterEvents(d.optJSONArray("events")))
                run.value = parseCloudWriterRun(d.optJSONObject("run") ?: JSONObject())
                pollError.value = false
            } catch (e: Exception) { pollError.value = true }
            // The end check uses the last known status, so a run already seen as ended stops the
            // loop even when the latest poll failed.
            if (isCloudWriterRunEnded(run.value?.status)) break
            delay(2000)
        }
    }

    PageScaffold("《$wsName》· AI 聊天", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                models.value.forEach { m ->
                    FilterChip(selected = model.value?.id == m.id, onClick = { model.value = m },
                        label = { Text(assistantDisplayText(m.displayName ?: m.id)) })
                }
            }
            OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("要助手在这本书里做什么") }, minLines = 3)
            // busy covers both a start request in flight and a run that has not ended, so this
            // screen starts at most one active run at a time.
            val busy = starting.value || (run.value != null && !isCloudWriterRunEnded(run.value?.status))
            Button(
                onClick = {
                    val m = model.value ?: return@Button
                    starting.value = true
                    scope.launch {
                        try {
                            val created = createCloudWriterRunForPrompt(wsId, m, prompt)
                            // Events are cleared before run is set, so the polling effect for the
                            // new id starts from cursor 0, and no revert result from the previous
                            // run remains.
                            events.value = emptyList(); revertResult.value = null
                            run.value = parseCloudWriterRun(created)
                        } catch (e: Exception) {
                            // API errors are shown by their code through cloudWriterErrorText;
                            // other errors use the generic friendly text.
                            Snack.show("开始失败：" + if (e is ApiException) cloudWriterErrorText(e.code) else e.friendlyError(), isError = true)
                        }
                        // starting is reset after success and failure alike; after a success the
                        // button stays busy, because the new run has not ended.
                        starting.value = false
                    }
                },
                enabled = !busy && model.value != null && prompt.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "进行中…" else "交给云端写作") }

            // Nothing below the button is drawn until a run exists.
            val r = run.value ?: return@Column
            Text("${cloudWriterStatusText(r.status)} · 第 ${r.steps} 步 · 改了 ${r.filesChanged} 个文件",
                color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp)
            if (!isCloudWriterRunEnded(r.status)) Text(cloudWriterProgress(r.status, events.value, pollError.value), color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
            r.errorCode?.let { Text(cloudWriterErrorText(it), color = MelvaNiaTheme.rose, fontSize = 12.5.sp) }
            // Only events of kind text are drawn, each as a card holding its payload text; events
            // of other kinds reach the screen only through the progress text.
            events.value.filter { it.kind == "text" }.forEach {
                GlassCard(pad = 12) { Text(it.payload.optString("text"), color = MelvaNiaTheme.textPrimary, fontSize = 14.sp) }
            }
            r.changes.forEach { (path, op) -> Text("${cloudWriterOpText(op)} $path", color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
            // The revert button shows only for an ended run with changes and disappears once a
            // RevertResult is stored, so each run can be reverted from here at most once.
            if (isCloudWriterRunEnded(r.status) && r.changes.isNotEmpty() && revertResult.value == null) {
                TextButton(enabled = !reverting.value, onClick = {
                    reverting.value = true
                    scope.launch { revertCloudWriterRunAndReport(r.id, revertResult, reverting) }
                }) { Text(if (reverting.value) "撤销中…" else "撤销这次改动", color = MelvaNiaTheme.rose) }
            }
            revertResult.value?.let { res ->
                Text("已撤销 ${res.reverted.size} 个文件", color = MelvaNiaTheme.emerald, fontSize = 12.5.sp)
                res.skipped.forEach { (path, reason) -> Text("未撤销 $path：$reason", color = MelvaNiaTheme.amber, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Missing fields take the opt defaults (empty strings and 0), an absent changes array gives no
 * changes, and each change becomes a path-to-op pair.
 */
private fun parseCloudWriterRun(o: JSONObject): CloudWriterRunLite {
    val ch = o.optJSONArray("changes") ?: JSONArray()
    return CloudWriterRunLite(
        o.optString("id"), o.optString("status"), toCloudWriterStage(optNullableString(o, "stage")), o.optString("modelAlias"),
        o.optInt("steps"), o.optInt("filesChanged"), o.optLong("bytesWritten"), optNullableString(o, "errorCode"),
        (0 until ch.length()).map { ch.getJSONObject(it).let { c -> c.optString("path") to c.optString("op") } },
    )
}

/**
 * A null array gives an empty range, so a!! is reached only when a is non-null; an event without a
 * payload gets an empty object.
 */
private fun parseCloudWriterEvents(a: JSONArray?): List<CloudWriterEvent> = (0 until (a?.length() ?: 0)).map {
    a!!.getJSONObject(it).let { e -> CloudWriterEvent(e.optLong("seq"), e.optString("kind"), e.optJSONObject("payload") ?: JSONObject(), e.optString("createdAt")) }
}
