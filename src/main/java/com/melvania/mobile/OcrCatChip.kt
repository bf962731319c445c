/*
 * An immutable value pairing a key and a display label with a count.
 */
package com.melvania.mobile

data class OcrCatChip(val key: String, val label: String, val count: Int)
