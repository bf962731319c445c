/*
 * Fetches today's traffic data and publishes it through the given Compose state holder.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadTrafficToday(trafficTodayState: MutableState<JSONObject?>) {
    trafficTodayState.value = Api.trafficToday()
}
