/*
 * Fetches host information for a workspace id and returns the result directly.
 */
package com.melvania.mobile

import org.json.JSONObject

private suspend fun refreshHostInfo(wsId: String): JSONObject = Api.hostInfo(wsId)
