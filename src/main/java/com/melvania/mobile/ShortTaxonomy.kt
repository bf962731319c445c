package com.melvania.mobile

/** The taxonomy envelope: a version plus its channels, genres and tags. */
data class ShortTaxonomy(
    val version: String,
    val channels: List<ShortChannel>,
    val genres: List<ShortGenre>,
    val tags: List<ShortTag>,
)

/** 频道（如男频、女频）。 */
data class ShortChannel(val id: String, val name: String)

/** 题材：只在 channels 列出的频道下可选；hint 是写作提示。 */
data class ShortGenre(val id: String, val name: String, val channels: List<String>, val hint: String?)

data class ShortTag(val id: String, val name: String)
