package com.melvania.mobile

/** Result of a revert. */
internal data class RevertResult(
    /** Steps whose changes were reverted. */
    val reverted: List<String>,
    /** Steps that were not reverted + why. */
    val skipped: List<Pair<String, String>>,
)
