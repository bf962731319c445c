package com.melvania.mobile

/** 云端助手名额已满（AGENT_SESSION_LIMIT）：带上服务端给的占用中会话清单，界面据此让用户结束其中一个。 */
class SessionLimitException(val slots: SessionSlots?, message: String) : Exception(message)
