/*
 * Bundles a generation stamp, counts, and lists of characters, relations, main-line nodes, tension
 * points, chapters and places; summaryWindow defaults to null.
 */
package com.melvania.mobile

data class ResourceView(
    val generatedAt: String,
    val counts: ResCounts,
    val characters: List<ResCharacter>,
    val relations: List<ResRelation>,
    val mainLine: List<ResNode>,
    val tension: List<ResPoint>,
    val chapters: List<ResChapter>,
    val places: List<ResPlace>,
    val summaryWindow: ResourceSummaryWindow? = null,
)
