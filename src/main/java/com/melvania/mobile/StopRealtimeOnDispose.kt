/*
 * Returned from a DisposableEffect so that Realtime.stop() runs when the effect leaves composition
 * or restarts.
 */
package com.melvania.mobile

import androidx.compose.runtime.DisposableEffectResult

class StopRealtimeOnDispose : DisposableEffectResult {
    override fun dispose() {
        Realtime.stop()
    }
}
