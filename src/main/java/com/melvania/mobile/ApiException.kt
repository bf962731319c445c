/*
 * Exception carrying a machine-readable error code and optional JSON detail alongside its message.
 */
package com.melvania.mobile

import org.json.JSONObject

class ApiException(
    val code: String,
    message: String,
    val detail: JSONObject? = null
) : Exception(message)
