/*
 * Holds one reply, which can be built from a JSON object.
 */
package com.melvania.mobile

import org.json.JSONObject

data class ReplyInfo(
    val id: String,
    val body: String,
    val authorKind: String,
    val createdAt: String
) {
    /**
     * Absent JSON keys yield empty strings instead of throwing.
     */
    constructor(o: JSONObject) : this(o.optString("id"), o.optString("body"), o.optString("authorKind"), o.optString("createdAt"))
}
