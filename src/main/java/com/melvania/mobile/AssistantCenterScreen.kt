/*
 * Shows the assistant center: gateway AppKeys with a local key generator and recent usage, prompt
 * templates with create and delete, and per-space AI provider settings. The screen keeps all list
 * state in remembered MutableStates and passes them to the top-level helpers, which reload both
 * lists through loadAssistantCenter after every change. Every message goes through toastMsg, which
 * a LaunchedEffect hands to Snack and then resets. While editingProvider is non-null the other
 * cards are hidden and AssistantProviderSection shows only its provider editor, or the
 * per-assistant capability editor on top of it. revokeToken also clears the locally stored key
 * when the revoked key matches its prefix.
 */
package com.melvania.mobile

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 助手中心：AppKey（网关密钥）、Prompt 模板、近 7 天用量、各空间的专属助手（AI 供应商）配置。 */
@Composable
fun AssistantCenterScreen(onBack: () -> Unit, onOpenPrototype: () -> Unit) {
    // Needed by ensureGatewayKey, which creates or reads the key kept on this device.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toastMsg = remember { mutableStateOf<String?>(null) }
    val tokensLoading = remember { mutableStateOf(true) }
    val promptsLoading = remember { mutableStateOf(true) }
    val tokens = remember { mutableStateOf<List<TokenInfo>>(emptyList()) }
    val tokensError = remember { mutableStateOf<String?>(null) }
    val prompts = remember { mutableStateOf<List<PromptInfo>>(emptyList()) }
    val promptsError = remember { mutableStateOf<String?>(null) }
    // Pairs a question with the action to run once it is confirmed; while it is non-null the
    // confirm dialog is shown.
    val confirmAction = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val newKey = remember { mutableStateOf<String?>(null) }
    val usage = remember { mutableStateOf<JSONObject?>(null) }
    val showCreatePromptDialog = remember { mutableStateOf(false) }
    val deletePromptTarget = remember { mutableStateOf<PromptInfo?>(null) }
    val deletingPrompt = remember { mutableStateOf(false) }
    // 正在编辑的供应商（新加的是空对象）：编辑时整页只留编辑器。
    val editingProvider = remember { mutableStateOf<JSONObject?>(null) }

    // Runs once when the screen enters composition. loadAssistantCenter only launches its loads
    // and returns, so the usage request runs alongside them; if it fails, usage stays null and the
    // usage line is not shown.
    LaunchedEffect(Unit) {
        loadAssistantCenter(scope, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError)
        usage.value = runCatching { io { Api.gatewayUsage() } }.getOrNull()
    }
    // Keyed on the message: each new non-null value is shown, then reset to null, so sending the
    // same text again still changes the key and shows it again.
    LaunchedEffect(toastMsg.value) { toastMsg.value?.let { Snack.show(it); toastMsg.value = null } }

    PageScaffold("助手中心", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An open provider editor hides the AppKey and prompt cards.
            if (editingProvider.value == null) {
                GlassCard {
                    Row {
                        Text("AppKey", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                        // Gets the device key off the main thread, then reloads the lists so the
                        // key shows up in the AppKey list.
                        TextButton(onClick = {
                            scope.launch {
                                try {
                                    newKey.value = io { ensureGatewayKey(ctx) }
                                    loadAssistantCenter(scope, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError)
                                } catch (e: Exception) { toastMsg.value = "生成失败：${friendlyError(e)}" }
                            }
                        }) { Text("本机密钥") }
                    }
                    // The returned key stays on screen until the screen leaves composition.
                    newKey.value?.let { AssistantKeyLabel(it).Content() }
                    when {
                        tokensLoading.value -> Text("读取中…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                        tokensError.value != null -> Text(tokensError.value!!, color = MelvaNiaTheme.rose, fontSize = 12.sp)
                        tokens.value.isEmpty() -> Text("还没有 AppKey", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                    }
                    tokens.value.forEach {
                        AssistantCenterCardContent(it, scope, toastMsg, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError, confirmAction)
                    }
                    // optInt and optLong give 0 for a missing count; days falls back to 7.
                    usage.value?.let { u ->
                        Text("近 ${u.optInt("days", 7)} 天：调用 ${u.optInt("calls")} 次 · 输入 ${u.optLong("inputTokens")} · 输出 ${u.optLong("outputTokens")} tokens",
                            color = MelvaNiaTheme.textSecondary, fontSize = 12.sp)
                    }
                }
                GlassCard {
                    Row {
                        Text("Prompt 模板", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                        TextButton(onClick = { showCreatePromptDialog.value = true }) { Text("新建") }
                    }
                    // Unlike the AppKey card, loading and error are separate lines here, and an
                    // empty list shows no note.
                    if (promptsLoading.value) Text("读取中…", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
                    promptsError.value?.let { Text(it, color = MelvaNiaTheme.rose, fontSize = 12.sp) }
                    prompts.value.forEach { p ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text("${p.name}（/${p.code}）", color = MelvaNiaTheme.textPrimary, fontSize = 13.5.sp)
                                // When the description is blank, the first 40 characters of the
                                // content are shown instead.
                                Text(p.desc.ifBlank { p.content.take(40) }, color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp, maxLines = 2)
                            }
                            // Built-in templates get no delete button.
                            if (!p.isBuiltin) TextButton(onClick = { deletePromptTarget.value = p }) { Text("删除", color = MelvaNiaTheme.rose) }
                        }
                    }
                }
                // 新建 Prompt 模板：表单就地展开在模板卡片下面。
                if (showCreatePromptDialog.value) GlassCard {
                    val code = remember { mutableStateOf("") }
                    val name = remember { mutableStateOf("") }
                    val content = remember { mutableStateOf("") }
                    val busyPrompt = remember { mutableStateOf(false) }
                    Text("新建 Prompt 模板", color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
                    OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("短码") }, singleLine = true)
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(content.value, { content.value = it }, Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 3)
                    Row {
                        TextButton(onClick = { showCreatePromptDialog.value = false }) { Text("取消") }
                        // The name may be left blank; saving needs only a code and content.
                        // busyPrompt is set before the launch so a second tap is disabled at once.
                        TextButton(enabled = !busyPrompt.value && code.value.isNotBlank() && content.value.isNotBlank(), onClick = {
                            busyPrompt.value = true
                            scope.launch {
                                CreatePromptSubmit(code, name, content, showCreatePromptDialog, toastMsg, scope, tokensLoading, promptsLoading,
                                    tokens, tokensError, prompts, promptsError, busyPrompt).run()
                            }
                        }) { Text("保存") }
                    }
                }
            }
            // Always composed, because the provider editor it holds must stay visible while the
            // cards above are hidden.
            AssistantProviderSection(toastMsg, editingProvider)
            if (editingProvider.value == null) TextButton(onClick = onOpenPrototype) { Text("试用手机写作助手（原型）") }
        }
    }

    // The state is cleared before action runs, so the dialog closes and the action may open a new
    // confirmation itself.
    confirmAction.value?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { confirmAction.value = null },
            confirmButton = { TextButton(onClick = { confirmAction.value = null; action() }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { confirmAction.value = null }) { Text("取消") } },
            text = { Text(text) },
        )
    }
    // deletingPrompt disables the confirm button while the delete request runs.
    deletePromptTarget.value?.let { p ->
        AlertDialog(
            onDismissRequest = { deletePromptTarget.value = null },
            confirmButton = {
                TextButton(enabled = !deletingPrompt.value, onClick = {
                    deletingPrompt.value = true
                    scope.launch {
                        deletePromptAction(p, deletePromptTarget, scope, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError, toastMsg, deletingPrompt)
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletePromptTarget.value = null }) { Text("取消") } },
            text = { Text("删除 Prompt 模板「${p.name}」？") },
        )
    }
}

/** 专属助手：选一个空间，列出它的 AI 供应商，添加 / 编辑（含测试连接与能力配置）。 */
@Composable
private fun AssistantProviderSection(toastMsg: MutableState<String?>, editing: MutableState<JSONObject?>) {
    val scope = rememberCoroutineScope()
    val spaces = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // An empty string means no space is selected yet; provider loading is skipped until one is
    // chosen.
    val selectedWorkspaceIdState = remember { mutableStateOf("") }
    val providers = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loads the spaces once. A missing id or name becomes an empty string, and on failure the list
    // is empty and a toast is shown.
    LaunchedEffect(Unit) {
        spaces.value = try {
            io { assistantProviderSettingsMobileSpaces() }.let { a ->
                (0 until a.length()).map { a.getJSONObject(it).let { w -> w.optString("id") to w.optString("name") } }
            }
        } catch (e: Exception) { toastMsg.value = "读取失败：${friendlyError(e)}"; emptyList() }
        // Picks the first space only when none is selected; with no spaces the id stays empty.
        if (selectedWorkspaceIdState.value.isEmpty()) selectedWorkspaceIdState.value = spaces.value.firstOrNull()?.first.orEmpty()
    }
    // Re-runs whenever a chip selects another space and replaces that space's provider list. The
    // State itself is passed, so the request reads the current space id.
    LaunchedEffect(selectedWorkspaceIdState.value) {
        if (selectedWorkspaceIdState.value.isEmpty()) return@LaunchedEffect
        providers.value = try {
            providerList(io { assistantProviderSettingsMobileRequest(JSONObject().put("action", "get"), selectedWorkspaceIdState) })
        } catch (e: Exception) { toastMsg.value = "读取失败：${friendlyError(e)}"; emptyList() }
    }

    if (editing.value == null) GlassCard {
        Row {
            Text("专属助手", Modifier.weight(1f), color = MelvaNiaTheme.textPrimary, fontWeight = FontWeight.Bold)
            // A new provider starts as an empty JSONObject; having no "id" is what marks it as new
            // below.
            if (selectedWorkspaceIdState.value.isNotEmpty()) TextButton(onClick = { error.value = null; editing.value = JSONObject() }) { Text("添加供应商") }
        }
        if (spaces.value.isEmpty()) Text("还没有空间", color = MelvaNiaTheme.textMuted, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            spaces.value.forEach { (id, name) ->
                FilterChip(selected = selectedWorkspaceIdState.value == id, onClick = { selectedWorkspaceIdState.value = id }, label = { Text(name) })
            }
        }
        providers.value.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(p.optString("name"), color = MelvaNiaTheme.textPrimary, fontSize = 13.5.sp)
                    // A missing "enabled" reads as false here and shows "已停用", and a missing
                    // models array counts as 0.
                    Text("${p.optString("baseUrl")} · ${p.optJSONArray("models")?.length() ?: 0} 个助手" + if (p.optBoolean("enabled")) "" else " · 已停用",
                        color = MelvaNiaTheme.textSecondary, fontSize = 11.5.sp)
                }
                // Clears the previous test or save message so it doesn't carry into the editor.
                TextButton(onClick = { error.value = null; editing.value = p }) { Text("编辑") }
            }
        }
    }

    // With no provider being edited, nothing below is composed.
    val initial = editing.value ?: return
    val existing = initial.has("id")
    // Keyed on initial, so opening another provider object resets every field. The API key field
    // always starts blank and is never filled from the server.
    val name = remember(initial) { mutableStateOf(initial.optString("name")) }
    val url = remember(initial) { mutableStateOf(initial.optString("baseUrl")) }
    val key = remember(initial) { mutableStateOf("") }
    val clearKey = remember(initial) { mutableStateOf(false) }
    val apiType = remember(initial) { mutableStateOf(initial.optString("apiType").ifBlank { "openai-chat-completions" }) }
    // A new provider defaults to enabled, while the list above shows a missing flag as disabled.
    val enabled = remember(initial) { mutableStateOf(initial.optBoolean("enabled", true)) }
    // Index into assistants of the entry whose capability editor is open; null shows the provider
    // editor.
    val configure = remember(initial) { mutableStateOf<Int?>(null) }
    val presets = remember(initial) { mutableStateMapOf<String, JSONObject>() }
    // One form row per model of the provider, with a single blank row when there are none so the
    // editor always has a row to fill.
    val assistants = remember(initial) {
        val models = initial.optJSONArray("models") ?: JSONArray()
        mutableStateListOf<AssistantForm>().apply {
            for (i in 0 until models.length()) models.getJSONObject(i).let { add(AssistantForm(it.optString("id"), it.optString("name"), it.optJSONObject("manual"))) }
            if (isEmpty()) add(AssistantForm("", "", null))
        }
    }
    // 模型预设：按助手 ID + API 地址查一次，编辑器里显示上下文、输出等能力。
    LaunchedEffect(assistants.map { it.id.trim() }, url.value.trim()) {
        for (a in assistants.toList()) {
            val k = a.id.trim() + "\n" + url.value.trim()
            if (a.id.isBlank() || k in presets) continue
            runCatching { io { Api.assistantPreset(a.id.trim(), url.value.trim()) } }.getOrNull()?.let { presets[k] = it }
        }
    }
    // While a capability editor is open it replaces the provider editor.
    if (configure.value == null) Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
        // The trailing call invokes the composable that AssistantProviderEditorContent returns.
        AssistantProviderEditorContent(existing, name, url, key, clearKey, initial, assistants, error.value, apiType, presets, configure, enabled,
            onTest = { body ->
                busy.value = true
                scope.launch {
                    // Both outcomes go into the error text, so a successful test also shows there,
                    // with its latency in ms.
                    error.value = try {
                        val r = io { assistantProviderSettingsMobileTestConnectionResult(body, selectedWorkspaceIdState) }
                        if (r.optBoolean("ok")) "连接成功（${r.optLong("latencyMs")} ms）" else "连接失败：${r.optString("message")}"
                    } catch (e: Exception) { "连接失败：${friendlyError(e)}" }
                    // Reached on failure too, since the catch turns the exception into text rather
                    // than rethrowing.
                    busy.value = false
                }
            },
            busy = busy.value,
            onDismiss = { editing.value = null },
            onSave = { provider, apiKey ->
                busy.value = true
                scope.launch {
                    // The API key goes into the body only when non-null. On success the list is
                    // replaced by the server's answer and the editor closes; on failure it stays
                    // open with the error shown.
                    try {
                        val body = JSONObject().put("action", "save").put("provider", provider).apply { apiKey?.let { put("apiKey", it) } }
                        providers.value = providerList(io { assistantProviderSettingsMobileRequest(body, selectedWorkspaceIdState) })
                        editing.value = null
                        toastMsg.value = "供应商已保存"
                    } catch (e: Exception) { error.value = "保存失败：${friendlyError(e)}" }
                    busy.value = false
                }
            },
        )()
    }
    val index = configure.value ?: return
    // Null when the index is out of range or the assistant has no manual settings.
    val manual = assistants.getOrNull(index)?.manual
    // Fields are keyed on the index, so each assistant opens with its own values; smart is on when
    // no manual settings exist.
    val smart = remember(index) { mutableStateOf(manual == null) }
    // optInt returns 0 for a missing key, so a manual object without contextWindow shows "0",
    // while no manual object gives an empty field; {"contextWindow":128000} shows "128000".
    val context = remember(index) { mutableStateOf(manual?.optInt("contextWindow")?.toString().orEmpty()) }
    val output = remember(index) { mutableStateOf(manual?.optInt("maxOutputTokens")?.toString().orEmpty()) }
    val flags = remember(index) {
        // Only flags whose key starts with "supports" are loaded.
        mutableStateMapOf<String, Boolean>().apply { manual?.keys()?.forEach { k -> if (k.startsWith("supports")) put(k, manual.optBoolean(k)) } }
    }
    val levels = remember(index) {
        // Joins the levels with ", ", so ["low","high"] becomes "low, high".
        mutableStateOf(manual?.optJSONArray("reasoningLevels")?.let { a -> (0 until a.length()).joinToString(", ") { a.optString(it) } }.orEmpty())
    }
    val mapping = remember(index) { mutableStateOf(manual?.optString("reasoningLevelMap").orEmpty()) }
    Surface(shape = RoundedCornerShape(18.dp), color = MelvaNiaTheme.surfaceDark) {
        // The new manual settings replace only that assistant's form entry; they reach the server
        // only when the provider is saved.
        AssistantManualEditorContent(smart, context, output, flags, levels, mapping, onDismiss = { configure.value = null }, onSave = { m ->
            assistants.getOrNull(index)?.let { assistants[index] = it.copy(manual = m) }
            configure.value = null
        })()
    }
}

/** 专属助手配置的返回 → 供应商列表。 */
private fun providerList(settings: JSONObject): List<JSONObject> {
    // A response without "providers" gives an empty list.
    val arr = settings.optJSONArray("providers") ?: JSONArray()
    return (0 until arr.length()).map { arr.getJSONObject(it) }
}

/** 重新读取 AppKey 与 Prompt 模板两张列表，各自维护加载中 / 出错状态。 */
fun loadAssistantCenter(
    scope: CoroutineScope,
    tokensLoading: MutableState<Boolean>,
    promptsLoading: MutableState<Boolean>,
    tokens: MutableState<List<TokenInfo>>,
    tokensError: MutableState<String?>,
    prompts: MutableState<List<PromptInfo>>,
    promptsError: MutableState<String?>,
) {
    // Two independent coroutines, each owning its own loading and error state, so one list can
    // fail while the other loads. The function returns before either finishes.
    scope.launch {
        tokensLoading.value = true; tokensError.value = null
        try {
            val a = io { Api.gatewayKeys() }
            // Missing fields become empty strings and a missing active flag becomes false.
            tokens.value = (0 until a.length()).map { a.getJSONObject(it) }.map {
                TokenInfo(it.optString("id"), it.optString("name"), it.optString("prefix"), it.optBoolean("active"), it.optString("createdAt"))
            }
        } catch (e: Exception) { tokensError.value = friendlyError(e) }
        tokensLoading.value = false
    }
    scope.launch {
        promptsLoading.value = true; promptsError.value = null
        try {
            val a = io { Api.agentPrompts() }
            prompts.value = (0 until a.length()).map { a.getJSONObject(it) }.map {
                PromptInfo(it.optString("id"), it.optString("code"), it.optString("name"), it.optString("desc"), it.optString("content"), it.optBoolean("isBuiltin"))
            }
        } catch (e: Exception) { promptsError.value = friendlyError(e) }
        promptsLoading.value = false
    }
}

/** 撤销一把 AppKey，成功后刷新列表。 */
suspend fun revokeToken(
    info: TokenInfo,
    toastMsg: MutableState<String?>,
    scope: CoroutineScope,
    tokensLoading: MutableState<Boolean>,
    promptsLoading: MutableState<Boolean>,
    tokens: MutableState<List<TokenInfo>>,
    tokensError: MutableState<String?>,
    prompts: MutableState<List<PromptInfo>>,
    promptsError: MutableState<String?>,
) {
    // If the server revoke throws, the stored local key is kept and only the failure toast is
    // shown.
    try {
        io { Api.revokeGatewayKey(info.id) }
        // 撤销的是本机存的那把：一并清掉，下次用时再铸一把。
        Api.appContext?.let { c -> io { if (SecureStore.get(c, AgentGateway.KEY_STORE)?.startsWith(info.prefix) == true) SecureStore.put(c, AgentGateway.KEY_STORE, null) } }
        toastMsg.value = "已撤销 AppKey「${info.name}」"
        // Reloads both lists, not only the tokens.
        loadAssistantCenter(scope, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError)
    } catch (e: Exception) { toastMsg.value = "撤销失败：${friendlyError(e)}" }
}
