/*
 * Turns a delete confirmation into a suspending call. confirm puts the path and a resuming
 * callback into pendingDelete, then waits for the user's choice.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PendingDeleteConfirmer(
    private val pendingDelete: MutableState<Pair<String, (Boolean) -> Unit>?>,
) : DeleteConfirmer {
    override suspend fun confirm(path: String): Boolean =
        suspendCancellableCoroutine { cont ->
            pendingDelete.value = path to ConfirmCallback(cont)
        }
}
