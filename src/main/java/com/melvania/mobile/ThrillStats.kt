/*
 * Summary figures over counted chapters; lastChapter is null when no chapter applies.
 */
package com.melvania.mobile

data class ThrillStats(
    val total: Int,
    val chaptersCounted: Int,
    val chaptersWith: Int,
    val lastChapter: Int?,
    val drought: Int,
    val trend: List<Pair<Int, Int>>
)
