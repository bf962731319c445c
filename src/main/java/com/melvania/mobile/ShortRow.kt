package com.melvania.mobile

/** One library row: a (wsId, title) pair plus its meta. */
data class ShortRow(
    val wsId: String,
    val title: String,
    val meta: ShortMeta,
)
