package com.melvania.mobile

/**
 * Equality and hashCode compare all four fields, body included, as with any data class.
 */
data class ReplyInfo(
    val id: String,
    val body: String,
    val authorKind: String,
    val createdAt: String
)
