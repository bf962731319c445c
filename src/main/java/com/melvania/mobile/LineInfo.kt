/*
 * Holds one line's text alongside an integer n, compared by value.
 */
package com.melvania.mobile

data class LineInfo(val n: Int, val text: String)
