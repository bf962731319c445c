/*
 * Records one plot hook and, given the current chapter number, derives how long it has gone
 * without advancing, a stale level and whether it is past due.
 */
package com.melvania.mobile

/**
 * 一个伏笔。
 *
 * - lastAdvancedChapter: 最近一次推进的章节号，用于计算"沉寂"
 */
data class StoryHookInfo(
    val id: String,
    val workspaceId: String,
    val title: String,
    val detail: String,
    val status: String,
    val plantedPath: String?,
    val plantedChapter: Int?,
    val dueChapter: Int?,
    val resolvedPath: String?,
    val resolvedChapter: Int?,
    val notes: String?,
    val createdAt: String,
    val updatedAt: String,
    val kind: String = "plot",
    val readerQuestion: String = "",
    val priority: Int = 2,
    val lastAdvancedChapter: Int? = null,
) {
    /** 沉寂章节数 = 当前章号 - 最后推进章号（无则用埋设章号），不小于 0；两者都没有时返回 0。 */
    fun pendingChapters(currentChapter: Int): Int {
        val last = lastAdvancedChapter ?: plantedChapter ?: return 0
        // For example, current 30 and last 12 gives 18, which is WARN; a current chapter earlier
        // than last gives 0, not a negative number.
        return (currentChapter - last).coerceAtLeast(0)
    }
    /** 沉寂等级 ≥20 章 DANGER / ≥8 章 WARN / 其余 OK。 */
    fun staleLevel(currentChapter: Int): StaleLevel {
        val p = pendingChapters(currentChapter)
        return when {
            p >= 20 -> StaleLevel.DANGER
            p >= 8 -> StaleLevel.WARN
            else -> StaleLevel.OK
        }
    }
    /** 计划章已过但仍为 planted。 */
    fun isOverdue(currentChapter: Int): Boolean {
        val due = dueChapter ?: return false
        // Only the status "planted" counts; reaching the due chapter itself is not yet overdue.
        return status == "planted" && due < currentChapter
    }
}
