/*
 * Builds a header action that reloads the subscription screen on tap. It passes the seven state
 * holders straight to loadSubscriptionScreen.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Refresh button for the page header; disabled while a load is running.
internal fun subscriptionRefreshAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    overview: MutableState<JSONObject?>,
    plans: MutableState<List<JSONObject>>,
    rate: MutableState<Double?>,
    plansFailed: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    val onClick = remember(scope) {
        {
            // The handler is remembered with only scope as its key. If the state holders are
            // swapped while scope stays the same, the handler keeps using the holders captured at
            // first composition.
            loadSubscriptionScreen(scope, loading, error, overview, plans, rate, plansFailed)
        }
    }
    IconButton(
        onClick = onClick,
        enabled = !loading.value,
    ) {
        // The button reads loading.value, so it recomposes and re-enables as soon as that flag
        // turns false.
        Icon(Icons.Default.Refresh, contentDescription = null)
    }
}
