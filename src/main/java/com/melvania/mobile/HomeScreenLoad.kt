package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Refreshes the data for one home tab: 0 loads workspaces, entitlements, traffic and usage, 1
 * reloads annotations, and any other tab reloads workspaces. Errors from the profile, workspace
 * and page fetches are not caught here.
 */
suspend fun homeScreenLoad(
    tab: Int,
    keepLoaded: Boolean,
    nicknameState: MutableState<String>,
    workspacesState: MutableState<List<JSONObject>>,
    entitlementsState: MutableState<JSONObject?>,
    trafficTodayState: MutableState<JSONObject?>,
    usageTodayState: MutableState<JSONObject?>,
    usageLifetimeState: MutableState<JSONObject?>,
    lifetimeFailedState: MutableState<Boolean>,
    annsState: MutableState<List<AnnotationInfo>>,
    statusFilterState: MutableState<String>,
    annCursorState: MutableState<String?>,
    annHasMoreState: MutableState<Boolean>,
    annTotalState: MutableIntState
) {
            // nickname only needs to load once
            if (nicknameState.value.isEmpty()) {
                val p = Api.profile()
                nicknameState.value = p.optString("nickname", "写作者")
            }
            if (tab == 0) {
                // Load the workspaces and subscribe each to realtime.
                val arr = Api.workspaces()
                workspacesState.value = List(arr.length()) { arr.getJSONObject(it) }
                workspacesState.value.forEach { Realtime.subscribeWorkspace(it.optString("id")) }
                // Entitlements are fetched only when not loaded yet; a failure leaves them null.
                if (entitlementsState.value == null) {
                    entitlementsState.value = runCatching { Api.entitlements() }.getOrNull()
                }
                trafficTodayState.value = runCatching { Api.trafficToday() }.getOrNull()
                // Usage failures leave today's usage null; a lifetime failure is flagged.
                usageTodayState.value = runCatching { Api.agentUsageToday() }.getOrNull()
                val lifetime = runCatching { Api.agentUsageLifetime() }
                // A failure keeps the previous lifetime value and only raises the flag.
                if (lifetime.isSuccess) {
                    usageLifetimeState.value = lifetime.getOrNull()
                    lifetimeFailedState.value = false
                }
                if (lifetime.isFailure) lifetimeFailedState.value = true
            } else if (tab == 1) {
                // Keyset paging, 30 per page: keep fetching while more pages exist
                // until at least as many items as before are loaded (keepLoaded),
                // otherwise a single page.
                val want = if (keepLoaded) maxOf(30, annsState.value.size) else 30
                val all = ArrayList<AnnotationInfo>()
                var cursor: String? = null
                var hasMore = false
                var total = 0
                do {
                    // Example: with keepLoaded and 75 items shown, want is 75, so up to three
                    // pages (90 items) are fetched.
                    val d = Api.myAnnotationsPage(statusFilterState.value, cursor, 30)
                    val arr = d.optJSONArray("items") ?: JSONArray()
                    for (i in 0 until arr.length()) all.add(AnnotationInfo(arr.getJSONObject(i)))
                    cursor = if (d.isNull("nextCursor")) null else d.optString("nextCursor").takeIf { it.isNotBlank() }
                    // More pages are assumed only when a cursor exists, so the loop never restarts
                    // from the first page with a null cursor.
                    hasMore = d.optBoolean("hasMore") && cursor != null
                    // A missing total falls back to the count fetched so far.
                    total = d.optInt("total", all.size)
                } while (hasMore && all.size < want)
                // distinctBy keeps the first copy of each id, so items repeated across pages
                // appear once and the list can be shorter than the number fetched.
                val merged = all.distinctBy { it.id }
                annsState.value = merged
                annCursorState.value = cursor
                annHasMoreState.value = hasMore
                // The total shown is never below the number of items listed.
                annTotalState.intValue = maxOf(total, annsState.value.size)
            } else {
                // Other tabs only need a fresh workspace list.
                val arr = Api.workspaces()
                workspacesState.value = List(arr.length()) { arr.getJSONObject(it) }
            }
}
