/*
 * Immutable plan snapshot: steps, progress counters, and extras that default to empty or false.
 */
package com.melvania.mobile

data class PlanView(
    val id: String,
    val title: String,
    val step: Int,
    val total: Int,
    val done: Boolean,
    val steps: List<PlanStep>,
    val baseId: String = "",
    val opening: String = "",
    val products: Map<String, String> = emptyMap(),
    val reviewSteps: Set<String> = emptySet(),
    val supportsReviewFlags: Boolean = false,
    val contextWarnings: List<String> = emptyList(),
) {
    /**
     * First step flagged current; null when none is flagged or the list is empty.
     */
    val current: PlanStep? get() = steps.firstOrNull { it.current }
}
