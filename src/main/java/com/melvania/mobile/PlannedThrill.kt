/*
 * Holds one planned item with a kind, level and note; chapter may be null.
 */
package com.melvania.mobile

data class PlannedThrill(
    val chapter: Int?,
    val kind: String,
    val level: String,
    val note: String,
)
