package com.melvania.mobile

import org.json.JSONObject

/**
 * The bracketed tag prefixes the serialized action, and the reply sends the task back to the desktop.
 */
internal suspend fun replyReferenceShelf(annId: String, action: JSONObject): JSONObject = Api.reply(annId, "【参考书架】$action", continueWithAgent = true)
