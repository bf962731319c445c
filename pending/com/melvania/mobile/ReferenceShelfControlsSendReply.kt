package com.melvania.mobile

import org.json.JSONObject

/**
 * The bracketed tag prefixes the serialized action, and the reply is sent as a writer action.
 */
internal suspend fun replyReferenceShelf(annId: String, action: JSONObject): JSONObject = Api.reply(annId, "【参考书架】$action", writerAction = true)
