package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Fetches the next page (30 items) of the user's annotations after [cursor]. */
suspend fun homeScreenLoadMoreAnns(statusFilterState: MutableState<String>, cursor: String?): JSONObject =
    Api.myAnnotationsPage(statusFilterState.value, cursor, 30)
