/*
 * Assembles what the book screens show: scanned chapter files, settled chapters found by summary
 * file names, and storyline hooks, all packed into WritingBookState. Its getters recompute
 * unsettled chapters, total size and header stats on every read. Canon data stays empty and is
 * marked unloaded here.
 */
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
     * Chapter numbers without a summary file, in ascending order; e.g. chapters 1, 2 and 3 with
     * only 2 settled gives [1, 3].
     */
    val unsettled get() = chapters.keys.filter { it !in settled }.sorted()

    /** Whole-book size (sum of every chapter's approximate chars). */
    val totalChars get() = chapterFiles.values.sumOf { it.approxChars }

    /** 章节清单头部的数字。 */
    val stats get() = BookStats(chapterFiles.size, totalChars, chapters.keys.count { it in settled }, chapterFiles.values.sumOf { it.openAnnotations })
}

data class BookStats(val total: Int, val approxChars: Int, val settled: Int, val openAnnotations: Int)

/**
 * Matches names like 第007章-摘要.md; 0* skips leading zeros, so group 1 yields 7. Any other name in
 * the folder is ignored.
 */
private val SETTLED_SUMMARY = Regex("^第0*(\\d+)章-摘要\\.md$")

/**
 * 读一本书的状态：正文章节（ChapterInference 扫描）与「章节结算/第NNN章-摘要.md」标出的已结算章。
 * 伏笔按伏笔台账的口径计数（读不到时标为未加载）；设定集由各自页面再读，这里标为未加载。
 */
suspend fun loadWritingBookState(wsId: String, force: Boolean): WritingBookState {
    val files = ChapterInference.scanFiles(wsId, force)
    val summaries = io { Api.children(wsId, "章节结算") }
    /**
     * Maps chapter number to summary path; if two names give the same number, toMap keeps the
     * later entry.
     */
    val settled = (0 until summaries.length()).mapNotNull { summaries.optJSONObject(it) }.mapNotNull { n ->
        SETTLED_SUMMARY.find(n.optString("name"))?.groupValues?.get(1)?.toIntOrNull()?.let { it to n.optString("path") }
    }.toMap()
    /**
     * A failed hook load gives an empty list and hooksLoaded false instead of aborting the whole
     * state load.
     */
    val hooks = runCatching { io { loadStorylineHooks(wsId) } }
    val all = hooks.getOrDefault(emptyList())
    /**
     * currentChapter is the highest scanned chapter number, or 0 when no chapters were found.
     */
    return WritingBookState(
        chapters = files.mapValues { it.value.path },
        currentChapter = files.keys.maxOrNull() ?: 0,
        settled = settled,
        hooks = all,
        hookSummary = HookSummary(all.size, all.count { it.status == "planted" }, all.count { it.status == "resolved" },
            all.count { it.status == "abandoned" }, emptyList(), emptyList(), emptyList()),
        hooksLoaded = hooks.isSuccess,
        canonCount = 0,
        canon = emptyList(),
        canonLoaded = false,
        chapterFiles = files,
    )
}
