/*
 * Immutable value holding a planning entry's id, label and integer step.
 */
package com.melvania.mobile

internal data class PlanningRecord(
    val id: String,
    val label: String,
    val step: Int,
)
