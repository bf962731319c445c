/*
 * Posts text to annotation annId as a reply-only instruction through Api.
 */
package com.melvania.mobile

import org.json.JSONObject

private suspend fun hookPlanReviewReply(annId: String, text: String): JSONObject? =
    Api.reply(annId = annId, instruction = text, replyOnly = true)
