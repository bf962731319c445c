/*
 * Runs the revert request on the IO dispatcher so main-thread callers are not blocked.
 */
package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun revertCloudWriterRunOnIo(id: String): JSONObject =
    withContext(Dispatchers.IO) { Api.revertCloudWriterRun(id) }
