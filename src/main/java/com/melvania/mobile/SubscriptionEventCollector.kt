/*
 * Reloads the subscription screen each time an entitlement change arrives on the realtime event
 * stream. The reload writes into the same Compose state holders the screen reads.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class SubscriptionEventCollector(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val overview: MutableState<JSONObject?>,
    private val plans: MutableState<List<JSONObject>>,
    private val rate: MutableState<Double?>,
    private val plansFailed: MutableState<Boolean>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Other event types are ignored. Each entitlement change makes a separate call to
        // loadSubscriptionScreen.
        if (value is RealtimeEvent.EntitlementChanged) loadSubscriptionScreen(scope, loading, error, overview, plans, rate, plansFailed)
    }
}
