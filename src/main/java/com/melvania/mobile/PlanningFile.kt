package com.melvania.mobile

/**
 * Data class equality compares both id and path, not id alone.
 */
private data class PlanningFile(val id: String, val path: String)
