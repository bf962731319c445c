/*
 * Maps fetched book profiles by workspace id, or returns empty on failure.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun bookProfilesByWorkspace(): Map<String, JSONObject> = runCatching {
    val list = Api.bookProfiles()
    buildMap {
        for (i in 0 until list.length()) {
            val p = list.optJSONObject(i) ?: continue
            // A repeated workspaceId keeps the last profile.
            put(p.optString("workspaceId"), p)
        }
    }.also { ChapterInference.rememberProfiles(it) }
}.getOrDefault(emptyMap())
