package com.melvania.mobile

/**
 * Equality and hashing compare id, title and note together, not id alone.
 */
internal data class PromptVariant(
    val id: String,
    val title: String,
    val note: String,
)
