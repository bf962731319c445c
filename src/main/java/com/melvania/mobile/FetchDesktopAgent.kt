/*
 * Fetches the desktop agent data for one workspace from Api.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun fetchDesktopAgent(wsId: String): JSONObject {
    return Api.desktopAgent(wsId)
}
