/*
 * Passes ids and a status straight to Api.batchUpdateStatus and returns its result.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun batchUpdateResult(ids: List<String>, status: String): JSONObject? {
    return Api.batchUpdateStatus(ids, status)
}
