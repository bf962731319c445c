/*
 * Loads thrills from the book's settled data, then reports the outcome through a status code and a
 * stats holder.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun loadThrillStats(st: WritingBookState, thrillStatus: MutableIntState, thrillResult: MutableState<ThrillStats?>) {
    val r = loadThrills(st.settled)
    // The stats are stored before the status becomes 2, so anything watching for status 2 finds
    // them already set.
    if (r == null) thrillStatus.intValue = 3 else { thrillResult.value = thrillStats(r); thrillStatus.intValue = 2 }
}
