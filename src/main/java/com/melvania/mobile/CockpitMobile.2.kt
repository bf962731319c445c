package com.melvania.mobile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Cockpit Mobile": reads the workspace's cockpit card and renders it on the phone.
 */

// ── Card state ────────────────────────────────────────────────────────────────
private var growthSheet by mutableStateOf("una")
private var view by mutableStateOf<CockpitView?>(null)
private var fresh by mutableStateOf(false)
private var state by mutableStateOf("idle") // idle | loading | ok | error | bad | missing
private var error by mutableStateOf("")

/**
 * Reads the cockpit card for [wsId] and paints whatever card comes back.
 * A manual reload passes 0 instead of 60 000 to the reader.
 */
private fun loadCockpitCard(hostOnline: Boolean, scope: CoroutineScope, wsId: String, manual: Boolean = false) {
    // Offline calls change nothing, so the last card and its state stay on screen.
    if (!hostOnline) return
    state = "loading"
    scope.launch {
        try {
            // A null read ends the coroutine as "missing" without clearing the previously shown
            // view.
            val raw = CockpitReader.read(wsId, if (manual) 0L else 60_000L) ?: run { state = "missing"; return@launch }
            // Unparseable data becomes "bad"; view and fresh keep their earlier values.
            val v = parseCockpit(raw) ?: run { state = "bad"; return@launch }
            view = v; fresh = true; state = "ok"
        } catch (e: Exception) { error = friendlyError(e); state = "error" }
    }
}
