/*
 * Value type for PlanPresetLib.presets; data-class equality compares id, title, summary and
 * genres.
 */
package com.melvania.mobile

data class PlanPresetInfo(
    val id: String,
    val title: String,
    val summary: String,
    val genres: List<String>,
)
