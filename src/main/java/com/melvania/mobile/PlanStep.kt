/*
 * Plain data record for one step: key, index, title, current and completed flags, and an optional
 * category and dependsOn list that default to empty.
 */
package com.melvania.mobile

data class PlanStep(
    val key: String,
    val index: Int,
    val title: String,
    val current: Boolean,
    val completed: Boolean,
    val category: String = "",
    val dependsOn: List<String> = emptyList(),
)
