package com.melvania.mobile

import org.json.JSONArray

/** Fetches the proposals with the default filters. */
suspend fun homeScreenLoadProposals(): JSONArray {
            // Errors from the fetch reach the caller unchanged.
            return Api.proposals()
}
