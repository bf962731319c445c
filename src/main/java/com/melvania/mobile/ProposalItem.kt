/*
 * File-private immutable record of a summary with added and removed counts.
 */
package com.melvania.mobile

private data class ProposalItem(
    val id: String,
    val shortId: String,
    val summary: String,
    val added: Int,
    val removed: Int,
)
