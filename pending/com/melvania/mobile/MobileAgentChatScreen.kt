package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 本机写作对话页：只读写这一本书的目录。
 */
@Composable
fun MobileAgentChatScreen(bookId: String, bookTitle: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The directory and its RunStore are rebuilt only when bookId changes, so the store always
    // points at the current book's folder.
    val bookDir = remember(bookId) { MobileBooks.bookDir(MobileBooks.root(ctx), bookId) }
    val store = remember(bookDir) { RunStore(bookDir) }
    // 上次意外中断的 run：进页面时读一次最近记录，按其 status 决定横幅文字。
    val interruptedNote = remember(bookDir) { mutableStateOf<String?>(null) }
    LaunchedEffect(bookDir) {
        // The latest run record is read off the main thread. With no record, prev is null and the
        // banner text is computed from a null status.
        val prev = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { store.loadLatest() }
        interruptedNote.value = interruptedBannerText(prev?.optString("status"))
    }

    // 云端可用助手；用户在这里挑一个本次写作用。
    val models = remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    val selectedModel = remember { mutableStateOf<GatewayModelInfo?>(null) }
    val loadingModels = remember { mutableStateOf(true) }
    val modelsError = remember { mutableStateOf<String?>(null) }
    // 重试用：每递增一次重新拉一遍清单。
    val modelsRefresh = remember { mutableIntStateOf(0) }
    // 挑助手弹窗：默认不显示，点助手标签才开。
    val showAssistantPicker = remember { mutableStateOf(false) }
    // This effect is keyed on the retry counter. Each increment cancels any load still running and
    // starts a fresh one, clearing the previous error first.
    LaunchedEffect(modelsRefresh.intValue) {
        loadingModels.value = true
        modelsError.value = null
        try {
            val loaded = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                loadAllModels()
            }
            models.value = mobileAgentModels(loaded)
            // Every successful reload resets the choice to the first listed assistant. An empty
            // list leaves it null, which keeps Send disabled.
            selectedModel.value = models.value.firstOrNull()
        } catch (e: Exception) {
            modelsError.value = friendlyError(e)
        }
        // The spinner is cleared after either the success or the error branch, so the error row or
        // the list can then show.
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
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // This is keyed on the turn count, so it scrolls only when a turn is added or removed, not
    // when the last turn's content grows. The empty check avoids scrolling to index -1.
    LaunchedEffect(turns.value.size) { if (turns.value.isNotEmpty()) listState.animateScrollToItem(turns.value.size - 1) }

    PageScaffold("《${bookTitle}》· 本机写作", onBack) {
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

            // The branches are checked in order: loading, then error, then empty list, then
            // picker. An error hides the picker even if an older list is still in models.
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
                    TextButton(onClick = { modelsRefresh.intValue = modelsRefresh.intValue + 1 }) { Text("重试") }
                }
            } else if (models.value.isEmpty()) {
                Text("管理端还没有开放支持工具调用的助手",
                    Modifier.padding(16.dp), color = MelvaNiaTheme.amber, fontSize = 13.sp)
            } else {
                // 点开挑本次写作用的助手；写作中禁用。
                TextButton(onClick = { showAssistantPicker.value = true }, enabled = !busy.value, modifier = Modifier.padding(horizontal = 16.dp)) {
                    AssistantPickerLabel(selectedModel)
                }
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(turns.value.size) { idx ->
                    ChatTurnItem(
                        scope, ctx, bookDir, store, turns, busy, selectedModel, input, pendingDelete, activeLoop, history,
                    )
                }
            }

            // 在后台协程里处理本书目录和当前输入。
            TextButton(onClick = { scope.launch { askBookAssistant(bookDir, input) } },
                enabled = !busy.value,
                modifier = Modifier.padding(horizontal = 16.dp)) { Text("用 AI 改版") }

            // 底：输入/发送/停止。
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom) {
                OutlinedTextField(
                    value = input.value, onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    placeholder = { Text("告诉助手要改什么…") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send(scope, selectedModel, busy, turns, input, bookDir, store, ctx, pendingDelete, activeLoop, history, input.value) }),
                )
                // While busy, Stop takes the place of Send. If no loop is active, tapping it does
                // nothing.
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
        // Each gateway model is wrapped as a DesktopModel to reuse the desktop picker. The id is
        // kept unchanged so the selection can be mapped back. The label falls back to the id when
        // displayName is null.
        val pickerAgents = models.value.map { m ->
            DesktopModel(m.id,
                "青羽云端 · ${assistantDisplayText(m.displayName ?: m.id)}",
                m.description?.let { assistantDisplayText(it) },
                "melvania", m.pricing)
        }
        val pickerUi = DesktopAgentState(true, null, true, true, pickerAgents, null)
        CloudAssistantPickerDialog(
            agentState = pickerUi,
            activeAgentId = selectedModel.value?.id,
            onLocalSelect = { id -> selectedModel.value = models.value.firstOrNull { it.id == id } },
            onDismiss = { showAssistantPicker.value = false },
        )
    }

    // 删除二次确认弹窗：挂起中的删除等用户点确定/取消。
    pendingDelete.value?.let { (path, respond) ->
        // 弹出时让取消按钮取得焦点。
        val cancelFocus = androidx.compose.runtime.remember(path) { FocusRequester() }
        // Focus goes to Cancel when the dialog opens. The requester and the effect are keyed on
        // path, so a new delete request gets focus again.
        LaunchedEffect(path) { cancelFocus.requestFocus() }
        // Every way out of the dialog calls respond exactly once and then clears pendingDelete, so
        // the waiting delete always resumes. Dismissing the dialog counts as a refusal.
        AlertDialog(
            onDismissRequest = { respond(false); pendingDelete.value = null },
            confirmButton = { TextButton(onClick = { respond(true); pendingDelete.value = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { respond(false); pendingDelete.value = null }, modifier = Modifier.focusRequester(cancelFocus)) { Text("取消") } },
            title = { Text("确认删除") },
            text = { Text("助手要删除 $path，确定吗？", fontSize = 13.sp) },
            containerColor = MelvaNiaTheme.surfaceDark, titleContentColor = MelvaNiaTheme.textPrimary, textContentColor = MelvaNiaTheme.textSecondary,
        )
    }
}
