/*
 * Infers the workspace's current chapter, then fetches and parses its story hooks, returning both
 * together as a pair.
 */
package com.melvania.mobile

/**
 * 拉当前章节 + 伏笔列表。
 */
internal suspend fun loadChapterAndHooks(wsId: String): Pair<Int, List<StoryHookInfo>> {
    val chapter = ChapterInference.inferCurrentChapter(wsId, true)
    val raw = Api.getStoryHooks(wsId)
    val hooks = parseStoryHooks(raw)
    return chapter to hooks
}
