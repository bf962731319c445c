package com.melvania.mobile

import org.json.JSONObject

/**
 * File-private, so only code in this file can construct entries.
 */
private data class TimelineEntry(val createdAt: String, val sortKey: Long, val seq: Int, val reply: ReplyInfo? = null, val event: JSONObject? = null)
