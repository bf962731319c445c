package com.melvania.mobile

import org.json.JSONObject

/** 把指令直接回复给该标注。 */
internal suspend fun sendOperation(annId: String, command: String): JSONObject =
    Api.reply(annId, command, continueWithAgent = true)
