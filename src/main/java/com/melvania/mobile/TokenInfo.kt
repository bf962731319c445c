/*
 * Holds one token's id, name, prefix, active flag and creation time.
 */
package com.melvania.mobile

data class TokenInfo(
    val id: String,
    val name: String,
    val prefix: String,
    val active: Boolean,
    val createdAt: String,
)
