/*
 * Bundles hook counts by state with attention, due-next and recently resolved hook lists.
 */
package com.melvania.mobile

data class HookSummary(
    val total: Int,
    val planted: Int,
    val resolved: Int,
    val abandoned: Int,
    val attention: List<AttentionHook>,
    val dueNext: List<StoryHookInfo>,
    val recentResolved: List<StoryHookInfo>,
)
