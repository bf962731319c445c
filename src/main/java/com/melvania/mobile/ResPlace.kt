/*
 * Immutable place record holding a name plus the integers first, last and who.
 */
package com.melvania.mobile

data class ResPlace(val name: String, val first: Int, val last: Int, val who: Int)
