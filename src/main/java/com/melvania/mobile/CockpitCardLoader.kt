package com.melvania.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Cockpit Mobile": reads the workspace's cockpit card and renders it on the phone.
 */

/**
 * Reads the cockpit card for [wsId] and paints whatever card comes back through the setters
 * (state: idle | loading | ok | error | bad | missing).
 * A forced reload passes 0 instead of 60 000 to the reader.
 */
fun loadCockpitCard(
    hostOnline: Boolean,
    scope: CoroutineScope,
    state: () -> String,
    wsId: String,
    setState: (String) -> Unit,
    setError: (String?) -> Unit,
    setView: (CockpitView) -> Unit,
    setFresh: (Boolean) -> Unit,
    force: Boolean = false,
) {
    // Offline calls change nothing, so the last card and its state stay on screen.
    if (!hostOnline || state() == "loading") return
    setState("loading")
    scope.launch {
        try {
            // A null read ends the coroutine as "missing" without clearing the previously shown
            // view.
            val raw = CockpitReader.read(wsId, if (force) 0L else 60_000L) ?: run { setState("missing"); return@launch }
            // Unparseable data becomes "bad"; view and fresh keep their earlier values.
            val v = parseCockpit(raw) ?: run { setState("bad"); return@launch }
            setView(v); setFresh(true); setState("ok")
        } catch (e: Exception) { setError(friendlyError(e)); setState("error") }
    }
}
