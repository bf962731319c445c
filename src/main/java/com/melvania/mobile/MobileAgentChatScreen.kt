/*
 * Runs an on-device writing agent that reads and writes one book's folder, using an assistant
 * chosen from a list fetched from the cloud. On entry the screen reads the last run record to
 * decide whether to show a banner, and loads the assistant list, selecting the first entry. Each
 * send appends a busy turn, gets a gateway key and a session id, builds a MobileAgentLoop for that
 * send only, runs it on the IO dispatcher, then writes the outcome into the same turn by index.
 * The screen's MutableState holders are passed into send, the turn items and the delete confirmer,
 * so all of them read and change the same state. The busy flag allows only one run at a time, and
 * pendingDelete connects a delete request from the loop to the confirmation dialog.
 */
package com.melvania.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 本机写作对话页：只读写这一本书的目录。
 */
@Composable
fun MobileAgentChatScreen(bookId: String, bookTitle: String, onBack: () -> Unit) {
    // Used by the IO helpers in send and by the item content; it is resolved once per composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on bookId, so opening another book resolves a new folder, and because store is keyed
    // on bookDir it gets a new RunStore too.
    val bookDir = remember(bookId) { MobileBooks.bookDir(MobileBooks.root(ctx), bookId) }
    // A single RunStore is shared by the start-up recovery, the item content and every loop this
    // screen builds.
    val store = remember(bookDir) { RunStore(bookDir) }
    // 上次意外中断的 run：进页面时读一次最近记录，按其 status 决定横幅文字。
    val interruptedNote = remember(bookDir) { mutableStateOf<String?>(null) }
    // Runs once for each book folder. The lookup runs on the IO dispatcher, and the banner appears
    // only when interruptedBannerText returns non-null for the recovered status.
    LaunchedEffect(bookDir) {
        // The result may be null (no previous record), so the safe call passes a null status on to
        // the banner text function.
        val prev = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { store.recoverOnStart() }
        interruptedNote.value = interruptedBannerText(prev?.optString("status"))
    }

    // 云端可用助手；用户在这里挑一个本次写作用。
    val models = remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    // Holds no assistant until the list loads; while it is null, send returns at once and the Send
    // button stays disabled.
    val selectedModel = remember { mutableStateOf<GatewayModelInfo?>(null) }
    val loadingModels = remember { mutableStateOf(true) }
    val modelsError = remember { mutableStateOf<String?>(null) }
    // 重试用：每递增一次重新拉一遍清单。
    val modelsRefresh = remember { mutableIntStateOf(0) }
    // 挑助手弹窗：默认不显示，点助手标签才开。
    val showAssistantPicker = remember { mutableStateOf(false) }
    // Keyed on the refresh counter, so each Retry tap restarts the load. Every load resets the
    // selection to the first assistant, so a previous pick does not carry over.
    LaunchedEffect(modelsRefresh.intValue) {
        loadingModels.value = true
        modelsError.value = null
        try {
            val loaded = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                AgentGateway.models()
            }
            // The raw gateway list goes through mobileAgentModels before it is shown. The
            // empty-list message further down is driven by the filtered result.
            models.value = mobileAgentModels(loaded)
            selectedModel.value = models.value.firstOrNull()
        } catch (e: Exception) {
            // An error leaves models as it was, but the UI checks the error before the list, so
            // the failure row wins.
            modelsError.value = friendlyError(e)
        }
        // Cleared on success and on failure alike, so the spinner never stays after a finished
        // attempt.
        loadingModels.value = false
    }
    // 本次对话内的消息历史。
    val history = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // 对话显示用的列表。
    val turns = remember { mutableStateOf<List<ChatTurn>>(emptyList()) }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val activeLoop = remember { mutableStateOf<MobileAgentLoop?>(null) }
    // 删除二次确认：待删路径 + 用户决定后的回调。
    val pendingDelete = remember { mutableStateOf<Pair<String, (Boolean) -> Unit>?>(null) }
    // Shared by the LazyColumn and the auto-scroll effect below.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // Keyed on the turn count, so it scrolls only when a turn is appended, not when updateTurn
    // rewrites one. Example: with 2 turns, a send makes the size 3 and the list scrolls to index
    // 2.
    LaunchedEffect(turns.value.size) { if (turns.value.isNotEmpty()) listState.animateScrollToItem(turns.value.size - 1) }

    PageScaffold("《${bookTitle}》· 本机写作", onBack) {
        // imePadding keeps the input row above the soft keyboard.
        Column(Modifier.fillMaxSize().imePadding()) {
            // 顶：作用域说明。
            Text("只在这台手机上，只能读写这本书的文件夹",
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp)

            // 上次运行意外中断的提示横幅。
            interruptedNote.value?.let { note ->
                Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = MelvaNiaTheme.amber.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, MelvaNiaTheme.amber.copy(alpha = 0.30f))) {
                    InterruptedNoteText(note)
                }
            }

            // The branches are tried in order: loading, then error, then empty list, then the
            // picker label. Only one of them shows.
            if (loadingModels.value) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("读取可用助手…", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
                }
            } else if (modelsError.value != null) {
                // 清单读取失败：带原因 + 重试钮。
                Row(Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("读取助手失败：${modelsError.value}", Modifier.weight(1f),
                        color = MelvaNiaTheme.rose, fontSize = 12.5.sp)
                    // Bumping the counter restarts the loading effect keyed on it.
                    TextButton(onClick = { modelsRefresh.intValue = modelsRefresh.intValue + 1 }) { Text("重试") }
                }
            } else if (models.value.isEmpty()) {
                Text("管理端还没有开放支持工具调用的助手",
                    Modifier.padding(16.dp), color = MelvaNiaTheme.amber, fontSize = 13.sp)
            } else {
                // 点开挑本次写作用的助手；写作中禁用。
                TextButton(onClick = { showAssistantPicker.value = true }, enabled = !busy.value, modifier = Modifier.padding(horizontal = 16.dp)) {
                    // Renders the current choice; an empty label if none.
                    AssistantPickerLabel(selectedModel)
                }
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are addressed by index into turns; the content for each index is built by
                // ChatTurnItemContent from the shared screen state.
                items(turns.value.size) { idx ->
                    ChatTurnItemContent(
                        scope, ctx, bookDir, store, turns, busy, selectedModel, input, pendingDelete, activeLoop, history,
                    ).run { invoke(idx) }
                }
            }

            // 在后台协程里处理本书目录和当前输入。
            TextButton(onClick = { scope.launch { loadNextChapterPrompt(bookDir, input) } },
                enabled = !busy.value,
                modifier = Modifier.padding(horizontal = 16.dp)) { Text("用 AI 改版") }

            // 底：输入/发送/停止。
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom) {
                // Disabled during a run. The IME Send action calls send directly, so the busy,
                // blank and no-assistant guards inside send also cover keyboard submits.
                OutlinedTextField(
                    value = input.value, onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    placeholder = { Text("告诉助手要改什么…") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send(scope, selectedModel, busy, turns, input, bookDir, store, ctx, pendingDelete, activeLoop, history, input.value) }),
                )
                // While a run is active, Stop replaces Send. Stop only asks the loop held in
                // activeLoop to stop, and does nothing if no loop is set yet.
                if (busy.value) {
                    // 停止：让当前本机 loop 停下。
                    Button(onClick = { activeLoop.value?.requestStop() },
                        colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.surfaceCard, contentColor = MelvaNiaTheme.rose)) { Text("停止") }
                } else {
                    // 发送：选了助手且输入非空才可点。
                    Button(onClick = { send(scope, selectedModel, busy, turns, input, bookDir, store, ctx, pendingDelete, activeLoop, history, input.value) },
                        enabled = selectedModel.value != null && input.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = MelvaNiaTheme.primaryIndigo)) { Text("发送") }
                }
            }
        }
    }

    // 助手挑选弹窗：复用 CloudAssistantPickerDialog。
    if (showAssistantPicker.value) {
        // Adapts each gateway entry to the DesktopModel shape the shared picker dialog expects,
        // prefixing the display name and passing the description through assistantDisplayText.
        val pickerAgents = models.value.map { m ->
            DesktopModel(m.id,
                "青羽云端 · ${assistantDisplayText(m.displayName ?: m.id)}",
                m.description?.let { assistantDisplayText(it) },
                "melvania", m.pricing)
        }
        // Fixed picker state built from the current list on each composition while the dialog is
        // open.
        val pickerUi = DesktopAgentState(true, null, true, true, pickerAgents, null)
        // Selection is matched by id against the same list, so a picked id normally resolves. An
        // id not in the list would set the selection to null and disable Send.
        CloudAssistantPickerDialog(
            state = pickerUi,
            selectedKey = selectedModel.value?.id,
            onSelect = { id -> selectedModel.value = models.value.firstOrNull { it.id == id } },
            onDismiss = { showAssistantPicker.value = false },
        )
    }

    // 删除二次确认弹窗：挂起中的删除等用户点确定/取消。
    pendingDelete.value?.let { (path, respond) ->
        // 弹出时让取消按钮取得焦点。
        val cancelFocus = androidx.compose.runtime.remember(path) { FocusRequester() }
        // Every way out (confirm, cancel or dismissing outside) calls respond exactly once and
        // then clears pendingDelete, so the waiting delete always gets an answer. Dismissing
        // counts as a refusal.
        AlertDialog(
            onDismissRequest = { respond(false); pendingDelete.value = null },
            confirmButton = { TextButton(onClick = { respond(true); pendingDelete.value = null }) { Text("删除") } },
            dismissButton = {
                TextButton(onClick = { respond(false); pendingDelete.value = null }, modifier = Modifier.focusRequester(cancelFocus)) { Text("取消") }
                // Focus goes to Cancel once the dialog's own content is composed (the dialog is a
                // window of its own, composed after this screen). Keyed on path, so a new delete
                // request gets focus again.
                LaunchedEffect(path) { cancelFocus.requestFocus() }
            },
            title = { Text("确认删除") },
            text = { Text("助手要删除 $path，确定吗？", fontSize = 13.sp) },
            containerColor = MelvaNiaTheme.surfaceDark, titleContentColor = MelvaNiaTheme.textPrimary, textContentColor = MelvaNiaTheme.textSecondary,
        )
    }
}

private fun interruptedNoteOf(interruptedNote: MutableState<String>) = interruptedNote.value
private fun setInterruptedNote(interruptedNote: MutableState<String>, value: String) { interruptedNote.value = value }

private fun modelsOf(models: MutableState<List<GatewayModelInfo>>) = models.value
private fun setModels(models: MutableState<List<GatewayModelInfo>>, value: List<GatewayModelInfo>) { models.value = value }

internal fun selectedModelOf(selectedModel: MutableState<GatewayModelInfo?>) = selectedModel.value
private fun setSelectedModel(selectedModel: MutableState<GatewayModelInfo?>, value: GatewayModelInfo?) { selectedModel.value = value }
private fun loadingModelsOf(loadingModels: MutableState<Boolean>) = loadingModels.value
private fun setLoadingModels(loadingModels: MutableState<Boolean>, value: Boolean) { loadingModels.value = value }
private fun modelsErrorOf(modelsError: MutableState<String?>) = modelsError.value
private fun setModelsError(modelsError: MutableState<String?>, value: String?) { modelsError.value = value }
private fun modelsRefreshOf(modelsRefresh: MutableIntState) = modelsRefresh.intValue
private fun setModelsRefresh(modelsRefresh: MutableIntState, value: Int) { modelsRefresh.intValue = value }
private fun showAssistantPickerOf(showAssistantPicker: MutableState<Boolean>) = showAssistantPicker.value

private fun setShowAssistantPicker(showAssistantPicker: MutableState<Boolean>, value: Boolean) {
    showAssistantPicker.value = value
}
@Composable
private fun InterruptedNoteText(note: String) {
    // Banner body text in the amber warning colour.
    Text(note, Modifier.padding(10.dp), color = MelvaNiaTheme.amber, fontSize = 12.sp, lineHeight = 17.sp)
}

/** 当前选中的助手名；点开换一个。 */
@Composable
private fun AssistantPickerLabel(selectedModel: MutableState<GatewayModelInfo?>) {
    // With no selection the label renders nothing rather than a placeholder.
    val m = selectedModel.value ?: return
    Text("助手：${assistantDisplayText(m.displayName ?: m.id)} ▾", color = MelvaNiaTheme.primaryLight, fontSize = 13.sp)
}

internal fun historyOf(history: MutableState<List<JSONObject>>) = history.value
private fun setHistory(history: MutableState<List<JSONObject>>, value: List<JSONObject>) { history.value = value }
internal fun turnsOf(turns: MutableState<List<ChatTurn>>) = turns.value
private fun setTurns(turns: MutableState<List<ChatTurn>>, value: List<ChatTurn>) { turns.value = value }
private fun inputOf(input: MutableState<String>) = input.value
internal fun setInput(input: MutableState<String>, value: String) { input.value = value }
internal fun busyOf(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun activeLoopOf(activeLoop: MutableState<MobileAgentLoop?>) = activeLoop.value
private fun setActiveLoop(activeLoop: MutableState<MobileAgentLoop?>, value: MobileAgentLoop?) {
    activeLoop.value = value
}
private fun pendingDeleteOf(pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>) = pendingDelete.value

internal fun setPendingDelete(pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>, value: Pair<String, (Boolean) -> Unit>?) {
    pendingDelete.value = value
}

/**
 * Starts one agent run for text and reports its result into a new turn. It returns without doing
 * anything when no assistant is selected, a run is already active, or the text is blank.
 */
internal fun send(
    scope: CoroutineScope, selectedModel: MutableState<GatewayModelInfo?>, busy: MutableState<Boolean>,
    turns: MutableState<List<ChatTurn>>, input: MutableState<String>, bookDir: File, store: RunStore,
    ctx: Context,
    pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>,
    activeLoop: MutableState<MobileAgentLoop?>,
    history: MutableState<List<JSONObject>>, text: String, clearInput: Boolean = true
) {
    val model = selectedModel.value ?: return
    if (busy.value || text.isBlank()) return
    // Set before anything async starts, so a second tap or IME send in the same frame hits the
    // guard above.
    busy.value = true
    // The new turn's index is read before appending, so it equals its position after the append.
    // Example: with 2 turns, turnIndex is 2 and the list grows to 3. updateTurn later relies on
    // this index staying valid.
    val turnIndex = turns.value.size
    turns.value = turns.value + ChatTurn(userText = text, busy = true)
    // Retries can pass clearInput = false so a resend leaves the field as it is.
    if (clearInput) input.value = ""

    scope.launch {
        val outcome = try {
            // Key retrieval runs on the IO dispatcher. If it throws, the outer catch turns the
            // failure into a Failed outcome.
            val key = withContext(Dispatchers.IO) { ensureGatewayKey(ctx) }
            // The session-limit case is caught on its own, so it can show the queue section
            // instead of a generic failure.
            val sessionId = try {
                withContext(Dispatchers.IO) { acquireSessionId() }
            } catch (limit: SessionLimitException) {
                // The turn shows the limit instead of an outcome.
                updateTurn(turns, turnIndex) { current -> current.copy(busy = false, queueFull = limit) }
                // The finally block below still runs on this early return. The turn keeps a null
                // outcome, and the queue-full section with its own retry appears instead.
                busy.value = false
                return@launch
            }
            // Client, reporter and confirmer are built per send, all bound to this send's session
            // id.
            val client = ChatModelClient(ctx, key, sessionId)
            val reporter = SessionViolationReporter(sessionId)
            // Gets the same pendingDelete state the dialog watches.
            val confirmer = PendingDeleteConfirmer(pendingDelete)

            // A fresh loop is built for every send over the book folder and shared store. Its
            // heartbeat and release callbacks are tied to this send's session id.
            val loop = MobileAgentLoop(
                root = bookDir,
                model = model.id,
                client = client,
                reporter = reporter,
                confirmer = confirmer,
                store = store,
                heartbeat = { sendHeartbeat(sessionId) },
                release = { releaseSession(sessionId) }
            )
            // Published so the Stop button can reach this loop while it runs.
            activeLoop.value = loop
            // The value returned by runChatTurn becomes the outcome. It also receives history,
            // turns and this turn's index.
            withContext(Dispatchers.IO) { runChatTurn(loop, text, history, turns, turnIndex) }
        } catch (e: Exception) {
            // Any other exception becomes a Failed outcome with a readable message, so the turn
            // never stays busy without a result.
            RunOutcome.Failed(friendlyError(e))
        } finally {
            // Runs on every exit, including the limit return and failures, so Stop is disconnected
            // and input is enabled again.
            activeLoop.value = null
            busy.value = false
        }

        // Writes the outcome into the turn that was appended at the start of this send.
        updateTurn(turns, turnIndex) { current -> current.copy(outcome = outcome, busy = false) }
        // Only finished exchanges go into history as a user/assistant pair; failed, stopped,
        // terminated or limited turns are left out of what later sends receive.
        if (outcome is RunOutcome.Done) {
            history.value = history.value +
                JSONObject().put("role", "user").put("content", text) +
                JSONObject().put("role", "assistant").put("content", outcome.text)
        }
    }
}

/**
 * Replaces one turn through block. It copies the list so Compose sees a new value. turnIndex must
 * be in range; the shown code only appends turns, so indices taken by send stay valid.
 */
internal fun updateTurn(turns: MutableState<List<ChatTurn>>, turnIndex: Int, block: (ChatTurn) -> ChatTurn) {
    val updated = turns.value.toMutableList()
    updated[turnIndex] = block(updated[turnIndex])
    turns.value = updated
}

// Card for one chat turn: the user's text, the tool-call steps, the run outcome and the queue-full section.
@Composable
internal fun ChatTurnCard(turn: ChatTurn, canRetry: Boolean, onRetry: () -> Unit) {
    // Sections stack in order: question, steps, outcome, retry, queue-full.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The user's question.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MelvaNiaTheme.primaryIndigo.copy(alpha = 0.12f),
        ) {
            Text(
                turn.userText,
                modifier = Modifier.padding(10.dp),
                color = MelvaNiaTheme.textPrimary,
                fontSize = 13.sp,
            )
        }
        // The tool-call steps, collapsed behind a single line by default. Tap to expand.
        if (turn.steps.isNotEmpty()) {
            // Each card keeps its own expand state, starting collapsed.
            var expanded by remember { mutableStateOf(false) }
            Text(
                if (expanded) "收起工具调用（${turn.steps.size}）" else "查看工具调用（${turn.steps.size}）",
                modifier = Modifier
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                color = MelvaNiaTheme.primaryLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Each step is printed as tool, arguments and result on one line.
            if (expanded) {
                turn.steps.forEach { s ->
                    Text(
                        "${s.tool}：${s.args} → ${s.result}",
                        color = MelvaNiaTheme.textSecondary,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
        // Outcome / status.
        when (val o = turn.outcome) {
            is RunOutcome.Done -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.emeraldInk.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MelvaNiaTheme.emeraldInk.copy(alpha = 0.25f)),
            ) { MarkdownView(o.text, Modifier.padding(10.dp)) }
            is RunOutcome.Failed -> Text(
                "失败：${assistantDisplayText(o.message)}",
                color = MelvaNiaTheme.rose,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
            is RunOutcome.Stopped -> Text(o.message, color = MelvaNiaTheme.amber, fontSize = 12.5.sp)
            is RunOutcome.Terminated -> Text(o.message, color = MelvaNiaTheme.rose, fontSize = 12.5.sp, lineHeight = 17.sp)
            // The run hit a cloud limit; show its message.
            is RunOutcome.Limit -> Text(o.message, color = MelvaNiaTheme.amber, fontSize = 12.5.sp, lineHeight = 17.sp)
            // A null outcome shows the spinner only while the turn is busy. A queue-full turn also
            // has a null outcome but is not busy, so nothing appears here for it.
            null -> if (turn.busy) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = MelvaNiaTheme.cyan, strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
                Text("运行中…", color = MelvaNiaTheme.textSecondary, fontSize = 12.5.sp)
            }
        }
        // Retry for a failed/stopped/terminated/limit turn; warn first if this turn already modified files.
        if (turn.outcome != null && turn.outcome !is RunOutcome.Done) {
            // Only write, edit and delete steps whose result begins with 已 count as edits. A read
            // step, or a write whose result starts otherwise, does not trigger the warning.
            val hasEdits = turn.steps.any { it.tool in setOf("write_file", "edit_file", "delete_file") && it.result.startsWith("已") }
            // The warning is shown above the retry button.
            if (hasEdits) Text("本轮已修改文件，请先核对，再决定是否重新发送。", color = MelvaNiaTheme.amber, fontSize = 11.5.sp)
            // The same retry is offered for every non-Done outcome; canRetry controls whether it
            // can be tapped.
            TextButton(onClick = onRetry, enabled = canRetry) { Text("重新发送", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp) }
        }
        // Session queue full: list the active session slots, each with a button to end it, plus a retry.
        turn.queueFull?.let { e ->
            val hint = queueHint(QUEUE_HINT_AFTER_SECONDS, e.slots) ?: e.message ?: "云端助手名额已满"
            // Scope for the slot-release calls, tied to this card's place in the list.
            val scope = rememberCoroutineScope()
            // Id of the slot being released; while it is set, every release button is disabled, so
            // only one release runs at a time.
            var endingSlot by remember { mutableStateOf<String?>(null) }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MelvaNiaTheme.amber.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MelvaNiaTheme.amber.copy(alpha = 0.25f)),
            ) {
                // Lists the hint, the slot rows and a retry button.
                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(hint, color = MelvaNiaTheme.amber, fontSize = 12.5.sp, lineHeight = 17.sp)
                    // When slots or active is null, no rows are drawn and only the hint and retry
                    // remain.
                    e.slots?.active?.forEach { slot ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                "· ${sessionKindLabel(slot.kind)}${slot.deviceName?.let { "（$it）" } ?: ""}",
                                modifier = Modifier.weight(1f),
                                color = MelvaNiaTheme.textSecondary,
                                fontSize = 12.sp,
                            )
                            TextButton(
                                onClick = {
                                    endingSlot = slot.id
                                    scope.launch {
                                        // Suspends until the end request returns, then clears
                                        // endingSlot so the buttons are enabled again.
                                        endSessionSlot(slot)
                                        endingSlot = null
                                    }
                                },
                                enabled = endingSlot == null,
                            ) {
                                // Shows a spinner on the slot being released and the release label
                                // on the others.
                                slotButtonContent(slot, endingSlot)
                            }
                        }
                    }
                    // Retry does not release anything itself; it relies on a slot having been
                    // ended first.
                    TextButton(onClick = onRetry, enabled = canRetry) {
                        Text("释放名额后重试", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun slotButtonContent(slot: SessionSlot, endingSlot: String?) {
    when {
        // Compares ids, so only the row whose release is in progress shows the spinner.
        endingSlot == slot.id -> CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
        )
        else -> Text("释放", color = MelvaNiaTheme.primaryLight, fontSize = 12.sp)
    }
}

private suspend fun endSessionSlot(slot: SessionSlot) {
    // Ends the session by the slot's kind, not by its id.
    SessionRepository.endKindSession(slot.kind)
}
