package com.melvania.mobile

import org.json.JSONObject

/** 取该短篇对应的电脑端智能体信息。 */
internal suspend fun desktopAgent(shortWsId: String): JSONObject = Api.desktopAgent(shortWsId)
