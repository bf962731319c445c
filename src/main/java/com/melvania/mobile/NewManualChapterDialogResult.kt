/*
 * A suspend callable that creates a file at path with body in the workspace through Api.createFile
 * and returns its JSON reply.
 */
package com.melvania.mobile

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class NewManualChapterDialogResult(
    private val wsId: String,
    private val path: String,
    private val body: String,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return Api.createFile(wsId, path, body)
    }
}
