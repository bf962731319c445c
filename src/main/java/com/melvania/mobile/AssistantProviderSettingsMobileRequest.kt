package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Sends the assistant settings [body] for the currently selected workspace.
 */
suspend fun assistantProviderSettingsMobileRequest(body: JSONObject, selectedDelegate: MutableState<String>): JSONObject =
    Api.assistantSettings(selectedDelegate.value, body)
