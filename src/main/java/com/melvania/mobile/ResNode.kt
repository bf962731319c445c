/*
 * Immutable node record holding id, text, range, state and integer pct.
 */
package com.melvania.mobile

data class ResNode(val id: String, val text: String, val range: String, val state: String, val pct: Int)
