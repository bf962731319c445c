/*
 * Holds one labelled link between keys a and b, with its source and optional chapter.
 */
package com.melvania.mobile

data class ResRelation(
    val a: String,
    val b: String,
    val label: String,
    val source: String,
    val chapter: Int?,
    val note: String = "",
    val plan: String = "",
)
