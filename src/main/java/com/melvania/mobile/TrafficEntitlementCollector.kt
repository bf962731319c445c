/*
 * Listens to realtime events and reloads the traffic card through loadTrafficCard when an
 * EntitlementChanged event arrives, writing into the same today, error and latest states.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class TrafficEntitlementCollector(
    private val s: CoroutineScope,
    private val today: MutableState<JSONObject?>,
    private val error: MutableState<String?>,
    private val latest: MutableState<JSONObject?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Other event types are ignored.
        if (value is RealtimeEvent.EntitlementChanged) {
            loadTrafficCard(s, today, error, latest)
        }
    }
}
