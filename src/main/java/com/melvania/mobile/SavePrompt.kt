/*
 * Saves prompt text with Api.saveText on Dispatchers.IO, updates the shared Compose states, then
 * sends a style-prompt-confirm message carrying a fresh confirmation id; any exception becomes an
 * error message instead.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun savePrompt(content: String, send: (JSONObject) -> Unit, matchingPrompt: JSONObject, wsId: String, promptBaseState: MutableState<String>, savedPromptState: MutableState<String>, confirmationIdState: MutableState<String>, promptErrorState: MutableState<String?>, promptBusyState: MutableState<Boolean>) {
    try {
        val saved = withContext(Dispatchers.IO) { Api.saveText(wsId, matchingPrompt.optString("path"), content, promptBaseState.value) }
        // Keeps the old base value when the response's sha256 is missing or blank.
        promptBaseState.value = saved.optString("sha256").takeIf(String::isNotBlank) ?: promptBaseState.value
        savedPromptState.value = content; val confirmationId = UUID.randomUUID().toString(); confirmationIdState.value = confirmationId
        promptErrorState.value = null
        send(JSONObject().put("action", "style-prompt-confirm").put("token", matchingPrompt.optString("token")).put("confirmationId", confirmationId))
    } catch (error: Exception) { promptErrorState.value = "保存提示词失败：${friendlyError(error)}" }
    // Runs after both success and failure, so the busy flag is always cleared.
    promptBusyState.value = false
}
