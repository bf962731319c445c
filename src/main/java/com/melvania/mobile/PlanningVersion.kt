/*
 * Immutable value pairing a planning label with its text.
 */
package com.melvania.mobile

internal data class PlanningVersion(
    val label: String,
    val text: String,
)
