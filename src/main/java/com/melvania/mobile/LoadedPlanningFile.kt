/*
 * Carries a planning file's text alongside its sha256 string, compared by value.
 */
package com.melvania.mobile

internal data class LoadedPlanningFile(val text: String, val sha256: String)
