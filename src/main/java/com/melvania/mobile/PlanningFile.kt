/*
 * Pairs a planning file's id with its path; visible only within the module.
 */
package com.melvania.mobile

internal data class PlanningFile(val id: String, val path: String)
