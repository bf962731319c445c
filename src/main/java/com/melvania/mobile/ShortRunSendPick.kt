/*
 * Replies to annId with WritingJobs.shortPick(n, kb), letting the agent continue.
 */
package com.melvania.mobile

import org.json.JSONObject

internal suspend fun sendPick(annId: String, n: Int, kb: String?): JSONObject =
    Api.reply(annId, WritingJobs.shortPick(n, kb), continueWithAgent = true)
