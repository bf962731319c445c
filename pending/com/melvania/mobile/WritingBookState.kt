package com.melvania.mobile

/** Everything about one book the screens show. */
data class WritingBookState(
    val chapters: Map<Int, String>,
    val currentChapter: Int,
    val settled: Map<Int, String>,
    val hooks: List<StoryHookInfo>,
    val hookSummary: HookSummary,
    val hooksLoaded: Boolean,
    val canonCount: Int,
    val canon: List<CanonDimFill>,
    val canonLoaded: Boolean,
    /** Per-chapter file info. Empty until loaded. */
    val chapterFiles: Map<Int, ChapterFile> = emptyMap(),
) {
    /**
     * Chapter numbers not yet in settled, ascending; settled entries without a matching chapter
     * are ignored.
     */
    val unsettled get() = chapters.keys.filter { it !in settled }.sorted()

    /** Whole-book size (sum of every chapter's approximate chars). */
    val totalChars get() = chapterFiles.values.sumOf { it.approxChars }
}
