/*
 * Gathers chapter-planning context from the book state and passes it, with the intent's current
 * value, to buildIdeationPrompt with scenePlan enabled.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

/** 组装本章规划提示词：取本章之前最近三个已定稿的章节号与上一章正文。 */
suspend fun buildIdeationPromptAsync(
    state: WritingBookState,
    bookTitle: String,
    chapter: Int,
    intent: MutableState<String>,
): String {
    // Takes the three highest settled chapters below chapter, in ascending order; for example,
    // settled 1,2,3,5 for chapter 6 gives [2,3,5].
    val beatSummaries = state.settled.keys
        .filter { it < chapter }
        .sortedDescending()
        .take(3)
        .sortedBy { it }
    // This is the entry for the highest chapter key below chapter, or null when there is none.
    val prevChapter = state.chapters
        .filterKeys { it < chapter }
        .maxByOrNull { it.key }
        ?.value
    return buildIdeationPrompt(
        bookName = bookTitle,
        chapter = chapter,
        intent = intent.value,
        hooks = state.hooks,
        currentChapter = state.currentChapter,
        recapChapters = beatSummaries,
        lastChapterPath = prevChapter,
        scenePlan = true,
    )
}
