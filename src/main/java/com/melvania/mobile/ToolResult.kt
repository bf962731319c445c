/*
 * Tool output text, with optional violation and pendingDelete strings that default to null.
 */
package com.melvania.mobile

data class ToolResult(
    val text: String,
    val violation: String? = null,
    val pendingDelete: String? = null,
)
