/*
 * Describes a build by version, build number, URL, SHA-256 digest, notes and force flag.
 */
package com.melvania.mobile

data class UpdateInfo(
    val version: String,
    val buildNo: Int,
    val url: String,
    val sha256: String,
    val notes: String,
    val force: Boolean,
)
