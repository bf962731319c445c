/*
 * Builds a Compose screen where the user picks a tool-capable gateway model, types an instruction
 * and runs one agent turn, then sees the tool-call steps, the final reply or an error. On first
 * composition it creates the prototype book directory, then fetches the model list on the IO
 * dispatcher. Send launches runAgentPrototype with the screen's MutableState holders, and the UI
 * recomposes as that call updates them. While busy is true and a session id is set, a second
 * effect sends a heartbeat every minute.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AgentPrototypeScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var models by remember { mutableStateOf<List<GatewayModelInfo>>(emptyList()) }
    var selected by remember { mutableStateOf<GatewayModelInfo?>(null) }
    // These six are kept as MutableState objects rather than only delegates so they can be handed
    // to runAgentPrototype; models, selected and loading are changed only inside this function.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val stepsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val steps by stepsState
    val finalTextState = remember { mutableStateOf<String?>(null) }
    val finalText by finalTextState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    var loading by remember { mutableStateOf(true) }
    val sessionIdState = remember { mutableStateOf<String?>(null) }
    val sessionId by sessionIdState

    // Keyed on Unit, so this runs once when the screen enters composition. The directory is
    // created before the models are fetched.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { prepareModels(ctx) }
        try {
            models = withContext(Dispatchers.IO) { AgentGateway.models() }
                .filter { it.available && it.apiFormat == "chat" && "tool_use" in it.capabilities }
            // An empty list leaves selected null, which keeps the send button disabled.
            selected = models.firstOrNull()
        } catch (e: Exception) {
            error = e.message
        }
        // Cleared after both success and failure, so the spinner never stays up after a fetch
        // error.
        loading = false
    }

    // Keeps the running session alive once a minute while a turn is in progress.
    LaunchedEffect(busy, sessionId) {
        // Changing busy or sessionId cancels this loop and starts a new one, so the first
        // heartbeat comes a full minute after the latest change, and the loop ends once busy turns
        // false.
        while (busy && sessionId != null) {
            delay(60_000)
            // runCatching swallows a failed heartbeat so the loop keeps trying on the next minute.
            runCatching { withContext(Dispatchers.IO) { AgentGateway.heartbeat(sessionId!!) } }
        }
    }

    PageScaffold("手机写作助手（只读）", onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "实验功能：只实现了 list_dir / read_file，其他工具会返回 UNKNOWN_TOOL。",
                color = MelvaNiaTheme.textSecondary,
                fontSize = 12.sp,
            )
            if (loading) CircularProgressIndicator()
            // Shown only after loading ends, so it does not flash during the fetch; after a fetch
            // error it appears alongside the error text.
            if (!loading && models.isEmpty()) {
                Text("管理端还没有开放支持工具调用的助手", color = MelvaNiaTheme.amber, fontSize = 13.sp)
            }
            // Selection matches by id, and chips are disabled while busy so the model cannot
            // change mid-turn.
            models.forEach { model ->
                FilterChip(
                    selected = selected?.id == model.id,
                    onClick = { selected = model },
                    label = { modelChipLabel(model) },
                    enabled = !busy,
                )
            }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                label = { Text("写作/读取指令") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            Button(
                onClick = {
                    val model = selected ?: return@Button
                    scope.launch {
                        // The states themselves are passed, so runAgentPrototype reads input when
                        // it starts and writes each result back as it arrives.
                        runAgentPrototype(ctx, model, busyState, stepsState, finalTextState, errorState, sessionIdState, inputState)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && selected != null && input.isNotBlank(),
            ) {
                sendButtonLabel(busy)
            }
            error?.let { Text("错误：${assistantDisplayText(it)}", color = MelvaNiaTheme.rose, fontSize = 12.sp) }
            if (steps.isNotEmpty()) {
                Text("工具调用", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                steps.forEach { Text(it, color = MelvaNiaTheme.textSecondary, fontSize = 12.sp) }
            }
            finalText?.let {
                Text("最终回复", color = MelvaNiaTheme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(it, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp)
            }
        }
    }
}

/** 原型用的书目录（filesDir/mobile-books/_proto）：没有就先建好，工具才有目录可列、可读。 */
private fun prepareModels(ctx: android.content.Context) {
    // mkdirs also creates the missing mobile-books parent and does nothing if the directory
    // already exists; its result is ignored.
    java.io.File(ctx.filesDir, "mobile-books/_proto").mkdirs()
}

@Composable
private fun modelChipLabel(model: GatewayModelInfo) {
    // Falls back to the model id when displayName is null.
    Text(assistantDisplayText(model.displayName ?: model.id), fontSize = 13.sp)
}

@Composable
private fun sendButtonLabel(busy: Boolean) {
    Text(if (busy) "运行中…" else "发送")
}
