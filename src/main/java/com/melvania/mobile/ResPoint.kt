/*
 * Pairs integer ch with a nullable Double score, compared by value.
 */
package com.melvania.mobile

data class ResPoint(val ch: Int, val score: Double?)
