package com.melvania.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends [payload] as an agent reply on annotation [annId], prefixed with the
 * directory-management tag.
 */
internal suspend fun sendReply(annId: String, payload: JSONObject): JSONObject =
    withContext(Dispatchers.IO) { Api.reply(annId, "【目录管理】$payload", continueWithAgent = true) }
