package com.melvania.mobile

/**
 * Plain value holder; data class equality compares all six fields, including size and annCount.
 */
data class NodeInfo(
    val id: String,
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val annCount: Int,
)
