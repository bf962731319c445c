/*
 * Carries one step's label and state, plus an optional hint.
 */
package com.melvania.mobile

data class AnnStep(val label: String, val state: String, val hint: String? = null)
