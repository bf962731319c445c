package com.melvania.mobile

import org.json.JSONObject

/** 按操作与备注生成短篇指令，回复给该标注。 */
internal suspend fun sendResult(annId: String, action: String, note: String): JSONObject =
    Api.reply(annId, WritingJobs.shortCommand(action, note), continueWithAgent = true)
