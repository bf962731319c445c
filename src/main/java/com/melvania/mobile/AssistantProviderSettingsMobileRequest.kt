package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Sends the assistant settings [body] for the currently selected workspace.
 */
suspend fun assistantProviderSettingsMobileRequest(body: JSONObject, selectedWorkspaceIdState: MutableState<String>): JSONObject =
    Api.assistantSettings(selectedWorkspaceIdState.value, body)
