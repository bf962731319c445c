package com.melvania.mobile

import org.json.JSONObject

/** 短篇：跑在电脑端时，请电脑端暂停智能体。 */
internal suspend fun cancelAgentTask(taskId: String): JSONObject = Api.cancelAgentTask(taskId)
