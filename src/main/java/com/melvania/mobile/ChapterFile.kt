package com.melvania.mobile

import kotlin.ranges.coerceIn

/**
 * One chapter file and its metadata. `approxChars` is estimated from the
 * byte size rather than counted.
 */
data class ChapterFile(
    val ch: Int,
    val path: String,
    val nodeId: String,
    val name: String,
    val sizeBytes: Long,
    val updatedAt: String,
    // Count of open annotations on this chapter.
    val openAnnotations: Int,
) {
    /**
     * Computed from the name on every read, not stored in the data class; when false, approxChars
     * is 0 regardless of sizeBytes.
     */
    val isText: Boolean get() = isTextFileName(name)

    /**
     * Rough character estimate at about 3 bytes per character; 0 for
     * non-text files.
     */
    val approxChars: Int
        get() = if (!isText) 0 else (sizeBytes / 3).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    /** Chapter title derived from the file name. */
    val title: String get() = chapterTitleOf(name)
}

/** 文件名里的章节标题：去掉扩展名和开头的「第 N 章」或序号；只有序号时为空。 */
fun chapterTitleOf(name: String): String = name.substringBeforeLast('.')
    .replace(Regex("""^\s*(第\s*[0-9零一二三四五六七八九十百千]+\s*章|\d+)[\s._、:：-]*"""), "").trim()
