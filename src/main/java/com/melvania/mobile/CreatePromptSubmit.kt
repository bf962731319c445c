/*
 * Saves a new prompt from the three text inputs through Api.createAgentPrompt. On success it
 * closes the dialog, sets a toast and reloads the assistant center with the token and prompt state
 * it was given. On failure it puts the exception message into the toast instead.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 新建 Prompt 的保存 IO：成功 → 关弹窗 + 提示 + 刷新列表；成功或失败后都清忙碌标志。
internal class CreatePromptSubmit(
    private val codeInput: MutableState<String>,
    private val nameInput: MutableState<String>,
    private val contentInput: MutableState<String>,
    private val showCreatePromptDialog: MutableState<Boolean>,
    private val toastMsg: MutableState<String?>,
    private val scope: CoroutineScope,
    private val tokensLoading: MutableState<Boolean>,
    private val promptsLoading: MutableState<Boolean>,
    private val tokens: MutableState<List<TokenInfo>>,
    private val tokensError: MutableState<String?>,
    private val prompts: MutableState<List<PromptInfo>>,
    private val promptsError: MutableState<String?>,
    private val busyPrompt: MutableState<Boolean>,
) {
    suspend fun run() {
        // 名称为空时用代码作名称
        try {
            // All three inputs are trimmed, and a blank name falls back to the trimmed code. For
            // example, code " abc " with name "  " sends code "abc" and name "abc".
            io { Api.createAgentPrompt(codeInput.value.trim(), nameInput.value.trim().ifEmpty { codeInput.value.trim() }, contentInput.value.trim()) }
            // This is reached only if the call did not throw, so on failure the dialog stays open
            // with the user's inputs intact.
            showCreatePromptDialog.value = false; toastMsg.value = "Prompt 模板已成功保存！"
            // The lists are refreshed only after a successful save.
            loadAssistantCenter(scope, tokensLoading, promptsLoading, tokens, tokensError, prompts, promptsError)
        } catch (e: Exception) { toastMsg.value = "创建失败: ${e.message}" }
        // This sits outside the try, so the flag is cleared even when the save fails.
        busyPrompt.value = false
    }
}
