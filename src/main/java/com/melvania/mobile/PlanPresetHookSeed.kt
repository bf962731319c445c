/*
 * Value type for PlanPresetLib.hooks entries, pairing a reader question with detail.
 */
package com.melvania.mobile

data class PlanPresetHookSeed(
    val id: String,
    val title: String,
    val kind: String,
    val readerQuestion: String,
    val detail: String,
)
