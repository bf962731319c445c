/*
 * Turns realtime events into refreshes of the home screen's Compose state. Annotation events
 * reload the home data only on tab 1, and host changes reload it only on tab 0. Entitlement
 * changes launch a coroutine that refreshes the entitlements, today's traffic and today's usage.
 * Every other event kind is ignored. The collector holds no state of its own and works only
 * through the state holders it was given.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The caller owns these state holders, so whatever is written into them reaches the screen that
 * observes them; tab decides which event kinds lead to a reload.
 */
internal class HomeRealtimeEventCollector(
    private val tab: Int,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val nickname: MutableState<String>,
    private val workspaces: MutableState<List<JSONObject>>,
    private val entitlements: MutableState<JSONObject?>,
    private val trafficToday: MutableState<JSONObject?>,
    private val usageToday: MutableState<JSONObject?>,
    private val usageLifetime: MutableState<JSONObject?>,
    private val lifetimeFailed: MutableState<Boolean>,
    private val anns: MutableState<List<AnnotationInfo>>,
    private val statusFilter: MutableState<String>,
    private val annCursor: MutableState<String?>,
    private val annHasMore: MutableState<Boolean>,
    private val annTotal: MutableIntState,
) : FlowCollector<RealtimeEvent> {
    /**
     * The entitlement branch is launched in scope, so emit returns without waiting for those
     * network calls.
     */
    override suspend fun emit(evt: RealtimeEvent) {
        when (evt) {
            is RealtimeEvent.AnnotationUpdated, is RealtimeEvent.AnnotationRelocated -> {
                if (tab == 1) loadHome(scope, refreshing, loading, error, tab, nickname, workspaces, entitlements, trafficToday, usageToday, usageLifetime, lifetimeFailed, anns, statusFilter, annCursor, annHasMore, annTotal, force = true)
            }
            is RealtimeEvent.HostChanged -> {
                // Host status changed; reload tab 0 so the host list
                // reflects it.
                if (tab == 0) loadHome(scope, refreshing, loading, error, tab, nickname, workspaces, entitlements, trafficToday, usageToday, usageLifetime, lifetimeFailed, anns, statusFilter, annCursor, annHasMore, annTotal, force = true)
            }
            is RealtimeEvent.EntitlementChanged -> {
                // Entitlements changed: re-fetch them, then re-read
                // today's traffic and usage. Each step fails on its own.
                scope.launch {
                    var fresh: JSONObject? = null
                    runCatching { io { fresh = Api.entitlements() } }
                    fresh?.let { entitlements.value = it }
                    // These are separate runCatching calls, so a failed traffic load does not stop
                    // the usage load.
                    runCatching { io { loadTrafficToday(trafficToday) } }
                    runCatching { io { loadUsageToday(usageToday) } }
                }
            }
            else -> {}
        }
    }
}
