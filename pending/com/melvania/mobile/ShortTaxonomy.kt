package com.melvania.mobile

/** The taxonomy envelope: a version plus its channels, genres and tags. */
data class ShortTaxonomy(
    val version: String,
    val channels: List<ShortChannel>,
    val genres: List<ShortGenre>,
    val tags: List<ShortTag>,
)
