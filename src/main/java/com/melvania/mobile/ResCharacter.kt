/*
 * Immutable character record where only key has a default, an empty string.
 */
package com.melvania.mobile

data class ResCharacter(val name: String, val tier: String, val tierLabel: String, val role: String, val latest: String, val appearances: Int, val key: String = "")
