/*
 * Value type for PlanPresetLib.extras entries; equality compares all five fields.
 */
package com.melvania.mobile

data class PlanPresetExtra(
    val id: String,
    val title: String,
    val text: String,
    val scope: String,
    val genres: List<String>,
)
