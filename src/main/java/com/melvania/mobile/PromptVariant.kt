/*
 * Immutable id, title and note triple with value-based equality and copy.
 */
package com.melvania.mobile

data class PromptVariant(
    val id: String,
    val title: String,
    val note: String,
)
