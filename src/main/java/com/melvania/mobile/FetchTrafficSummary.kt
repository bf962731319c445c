package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject

internal fun fetchTrafficSummary(): Pair<JSONObject?, JSONArray?> {
    // Unlike the requests lookup, a failure here throws to the caller.
    val t = Api.trafficToday()
    // A failed requests lookup leaves the second value null
    val r = runCatching { Api.trafficRequests() }.getOrNull()
    return t to r
}
