package com.melvania.mobile

/** A trend idea adopted into the fields needed to create a short, together
 *  with the taxonomy its ids belong to. */
data class ShortRadarAdoption(
    val title: String,
    val idea: String,
    val targetWords: Int,
    val channelId: String,
    val genreId: String,
    val tagIds: List<String>,
    val taxonomy: ShortTaxonomy,
)
