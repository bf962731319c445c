package com.melvania.mobile

/** One section marker: its number and title. */
data class ShortSection(
    val number: Int,
    val title: String,
)
