/*
 * Compose effect cleanup announcing that editing of annId has stopped.
 */
package com.melvania.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class AnnotationEditingDisposable(private val annId: String, private val latestWorkspaceId: State<String>) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State at dispose time, so the latest workspace id is used.
        Realtime.announceAnnotationEditing(latestWorkspaceId.value, annId, false)
    }
}
