/*
 * Fetches a path's children in a workspace, filtered by the search text read at call time.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal suspend fun loadReferenceChildren(wsId: String, path: String, search: MutableState<String>): JSONArray =
    Api.children(wsId, path, search.value)
