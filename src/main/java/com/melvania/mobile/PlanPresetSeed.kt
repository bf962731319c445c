/*
 * Value type shared by PlanPresetLib.ideas and synopses; equality covers all four fields.
 */
package com.melvania.mobile

data class PlanPresetSeed(
    val id: String,
    val title: String,
    val text: String,
    val genres: List<String>,
)
