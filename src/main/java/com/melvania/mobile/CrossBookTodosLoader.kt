package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Loads the cross-book todo card: reads the cockpit of every book on the shelf. */
fun loadCrossBookTodos(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    shelf: List<JSONObject>,
    titleOf: (JSONObject) -> String,
    views: MutableState<Map<String, CockpitView>>,
    // How the last load went: titles shown from a cached cockpit, and titles with
    // neither a reachable host nor a cache.
    stale: MutableState<List<String>>,
    missing: MutableState<List<String>>,
    force: Boolean,
) {
    fun load(manual: Boolean) {
        loading.value = true
        scope.launch {
            val got = mutableMapOf<String, CockpitView>()
            val st = mutableListOf<String>()
            val miss = mutableListOf<String>()
            for (b in shelf) {
                val id = b.optString("id")
                val title = titleOf(b)
                // A book counts as online only when the flag is set and a host device id is
                // present; otherwise the reader is never called.
                val online = b.optBoolean("hostOnline") && optNullableString(b, "hostDeviceId") != null
                val fresh = if (online) {
                    try {
                        // A manual load passes 0 to the reader; otherwise 60 000 ms.
                        CockpitReader.read(id, if (manual) 0L else 60_000L)?.let { parseCockpit(it) }
                    } catch (e: CancellationException) {
                        // Cancellation must propagate so the loop stops when the scope is
                        // cancelled; the generic catch below would otherwise swallow it.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                } else null
                // A book that could not be read falls back to its cached cockpit.
                if (fresh != null) got[id] = fresh
                else Api.cachedCockpit(id)?.let { parseCockpit(it) }?.let {
                    // This block yields st.add's result, true for a list, so the elvis records the
                    // title as missing only when no cache parses.
                    got[id] = it
                    st.add(title)
                } ?: miss.add(title)
            }
            // All results are assigned together after the loop, so the card never shows a
            // half-finished load.
            views.value = got
            stale.value = st
            missing.value = miss
            loading.value = false
        }
    }
    load(force)
}
