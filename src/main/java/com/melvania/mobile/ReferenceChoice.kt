package com.melvania.mobile

/** A reference choice: its use, how it applies, and what it transfers. */
internal data class ReferenceChoice(val use: String, val how: String, val transfer: String)
