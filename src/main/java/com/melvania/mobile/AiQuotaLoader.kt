package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

// Today's usage must load; the daily breakdown is optional and null when it fails.
suspend fun loadAiQuota(from: String): Pair<JSONObject, JSONArray?> {
    // A failure here propagates, so the caller gets no result.
    val today = Api.agentUsageToday()
    // Any exception from the daily request becomes null instead of propagating.
    val daily = runCatching { Api.agentUsageDaily(from) }.getOrNull()
    return today to daily
}
