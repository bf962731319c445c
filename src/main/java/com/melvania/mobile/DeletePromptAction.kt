/*
 * Deletes one prompt, then clears the pending delete target and passes the shared loading flags,
 * lists and error states to loadAssistantCenter. A caught exception becomes a toast message
 * instead of propagating.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePromptAction(
    info: PromptInfo,
    deletePromptTarget: MutableState<PromptInfo?>,
    scope: CoroutineScope,
    tokensLoading: MutableState<Boolean>,
    promptsLoading: MutableState<Boolean>,
    tokens: MutableState<List<TokenInfo>>,
    tokensError: MutableState<String?>,
    prompts: MutableState<List<PromptInfo>>,
    promptsError: MutableState<String?>,
    toastMsg: MutableState<String?>,
    deletingPrompt: MutableState<Boolean>
) {
    try {
        // If this throws, the target stays set and no reload takes place.
        io { deletePromptBlock(info) }
        deletePromptTarget.value = null
        loadAssistantCenter(
            scope,
            tokensLoading,
            promptsLoading,
            tokens,
            tokensError,
            prompts,
            promptsError
        )
    } catch (e: Exception) {
        toastMsg.value = "删除失败：${e.message}"
    }
    // Reached after either success or a caught exception, so the deleting flag is reset in both
    // cases.
    deletingPrompt.value = false
}
