/*
 * Fetches one workspace's desktop agent JSON through a suspend function value.
 */
package com.melvania.mobile

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class DesktopAgentFetcher(private val wsId: String) : suspend (CoroutineScope) -> JSONObject {
  override suspend fun invoke(scope: CoroutineScope): JSONObject {
    return Api.desktopAgent(wsId)
  }
}
