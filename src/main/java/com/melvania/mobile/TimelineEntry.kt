package com.melvania.mobile

import org.json.JSONObject

/** One reply or event on the annotation detail's timeline. */
internal data class TimelineEntry(val createdAt: String, val sortKey: Long, val seq: Int, val reply: ReplyInfo? = null, val event: JSONObject? = null)
