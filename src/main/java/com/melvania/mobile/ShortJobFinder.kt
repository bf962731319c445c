package com.melvania.mobile

import org.json.JSONArray

/**
 * Looks up the job annotation for this project by scanning the user's annotations page by page
 * for one whose body points to this workspace. Returns its id, or null if none is found.
 */
class ShortJobFinder(private val row: ShortRow) {
    suspend fun run(): String? {
        var cursor: String? = null
        while (true) {
            // Pages of 200; the scan stops at the first match, so later pages are never fetched.
            val resp = Api.myAnnotationsPage(null, cursor, 200)
            val arr = resp.optJSONArray("items") ?: JSONArray()
            // Match by the workspace id parsed from the annotation body.
            val match = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .firstOrNull { WritingJobs.shortWorkspaceId(it.optString("body")) == row.wsId }
            // A match with a blank id counts as not found, and scanning continues.
            val found = match?.optString("id")?.takeIf { it.isNotBlank() }
            if (found != null) return found
            if (!resp.optBoolean("hasMore")) break
            // hasMore without a usable cursor also ends the scan, so the same page is never
            // refetched forever.
            val nc = resp.optString("nextCursor").takeIf { it.isNotBlank() } ?: break
            cursor = nc
        }
        return null
    }
}
