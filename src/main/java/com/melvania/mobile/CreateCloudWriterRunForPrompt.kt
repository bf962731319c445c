/*
 * Starts a cloud writer run in the write stage from the prompt's current text and the model's id.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun createCloudWriterRunForPrompt(
    wsId: String, model: GatewayModelInfo, prompt: MutableState<String>,
): JSONObject {
    return Api.createCloudWriterRun(wsId, prompt.value, toCloudWriterStage("write"), model.id)
}
