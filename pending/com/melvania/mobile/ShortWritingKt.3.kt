package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads workspaces, profiles and the taxonomy off the main thread and stores them in the screen state.
private fun loadShortWritingScreen(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    workspaces: MutableState<List<JSONObject>>,
    profileMap: MutableState<Map<String, JSONObject>>,
    tax: MutableState<ShortTaxonomy>,
    hostWsId: MutableState<String>,
    err: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        try {
            // Fetch the three datasets one after another
            val ws = withContext(Dispatchers.IO) { fetchWorkspaces() }
            val pr = withContext(Dispatchers.IO) { fetchProfiles() }
            val taxo = withContext(Dispatchers.IO) { fetchTaxonomy() }
            workspaces.value = (0 until ws.length()).mapNotNull { ws.optJSONObject(it) }
            profileMap.value = (0 until pr.length()).mapNotNull { pr.optJSONObject(it) }
                .associateBy { it.optString("workspaceId") }
            tax.value = parseShortTaxonomy(taxo)

            // Default host when none valid is selected: the writing workspace if it is a host, otherwise the first host
            val hosts = workspaces.value.filter {
                // optString returns the text "null" for a JSON null, which is not blank, so the
                // isNull check is what drops such entries.
                !it.isNull("hostDeviceId") && it.optString("hostDeviceId").isNotBlank()
            }
            if (hostWsId.value.isBlank() || hosts.none { it.optString("id") == hostWsId.value }) {
                // Falls back to "" when no workspace has a host.
                hostWsId.value = hosts.firstOrNull { it.optString("id") == Api.writingWorkspaceId }?.optString("id")
                    ?: hosts.firstOrNull()?.optString("id") ?: ""
            }
            err.value = null
        } catch (e: Exception) {
            // A failed fetch leaves all earlier lists unchanged.
            err.value = friendlyError(e)
        }
        loading.value = false
    }
}
