/*
 * Per-workspace counters held in a Compose state map, so composables reading version() recompose
 * when mark() increments it; workspaces never marked read 0.
 */
package com.melvania.mobile

import androidx.compose.runtime.mutableStateMapOf

/** 按工作区记录封面变更的版本号，每次 mark 加一。 */
object CoverChanges {
    private val versions = mutableStateMapOf<String, Int>()

    fun version(workspaceId: String): Int = versions[workspaceId] ?: 0

    fun mark(workspaceId: String) {
        versions[workspaceId] = version(workspaceId) + 1
    }
}
