/*
 * One cloud writer event with a sequence number, kind, JSON payload and creation time.
 */
package com.melvania.mobile

import org.json.JSONObject

data class CloudWriterEvent(val seq: Long, val kind: String, val payload: JSONObject, val createdAt: String)
