/*
 * Watches realtime events and, on an entitlement change, hands its scope and four profile states
 * to loadProfile.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileEntitlementCollector(
    private val scope: CoroutineScope,
    private val nickname: MutableState<String>,
    private val email: MutableState<String>,
    private val planName: MutableState<String>,
    private val profileLoaded: MutableState<Boolean?>,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        // Every other event type is ignored, and repeated entitlement changes each start a
        // separate call.
        if (value is RealtimeEvent.EntitlementChanged) loadProfile(scope, nickname, email, planName, profileLoaded)
    }
}
