/*
 * Immutable record of one beat: its kind, numeric level and free-text note.
 */
package com.melvania.mobile

data class ThrillBeat(
    val kind: String,
    val level: Int,
    val note: String
)
