/*
 * Stores an id, a name, optional from/to integers and string-keyed fields; it is visible only
 * within its module.
 */
package com.melvania.mobile

internal data class GrowthRecord(
    val id: String,
    val name: String,
    val from: Int?,
    val to: Int?,
    val fields: Map<String, String>,
)
