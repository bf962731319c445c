/*
 * Fetches today's agent usage and publishes it through the given Compose state holder.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadUsageToday(usageTodayState: MutableState<JSONObject?>) {
    usageTodayState.value = Api.agentUsageToday()
}
