/*
 * Fetches the agent session list as raw JSON from Api.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun fetchAgentSessions(): JSONObject {
    return Api.agentSessions()
}
