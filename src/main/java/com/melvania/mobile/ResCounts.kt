/*
 * Immutable set of five integer totals, with value-based equality and copy.
 */
package com.melvania.mobile

data class ResCounts(val characters: Int, val places: Int, val settled: Int, val mainDone: Int, val mainTotal: Int)
