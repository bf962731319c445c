/*
 * Sends a chapter-writing action as a reply whose body is a fixed tag followed by the action's
 * JSON text.
 */
package com.melvania.mobile

import org.json.JSONObject

suspend fun sendChapterReply(annId: String, action: JSONObject): JSONObject {
    val body = "【逐章写作】$action"
    return Api.reply(annId, body, null, null, null, true)
}
