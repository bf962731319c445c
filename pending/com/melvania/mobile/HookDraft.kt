/*
 * Holds one draft's text fields and an integer priority; being private, it is usable only within
 * this file.
 */
package com.melvania.mobile

private data class HookDraft(
    val title: String,
    val plant: String,
    val due: String,
    val question: String,
    val detail: String,
    val kind: String,
    val priority: Int,
)
