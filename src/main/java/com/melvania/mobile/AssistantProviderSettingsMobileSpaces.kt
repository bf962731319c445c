package com.melvania.mobile

import org.json.JSONArray

/**
 * Loads the list of workspaces for the assistant provider settings screen.
 */
suspend fun assistantProviderSettingsMobileSpaces(): JSONArray =
    Api.workspaces()
