/*
 * Wraps shortDetailRefresh so both shared states can be refreshed with one run() call.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

class ShortDetailRefreshTask(
    private val annIdState: MutableState<String?>,
    private val statusState: MutableState<JobStatus?>,
) {
    suspend fun run() {
        shortDetailRefresh(annIdState, statusState)
    }
}
