/*
 * Reloads story-hook screen state: on Dispatchers.IO it infers the current chapter, fetches and
 * parses hooks, and reads the thrill plan, then hands all three to applyStoryHooks on the main
 * thread. A thrown exception becomes errorMsg, while the thrill plan's failure travels as a Result
 * instead.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** StoryHooksScreen 的刷新流程。 */
internal suspend fun storyHooksRefresh(
    wsId: String,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    chapterIsManual: MutableState<Boolean>,
    currentChapter: MutableIntState,
    hooks: MutableState<List<StoryHookInfo>>,
    thrillPlan: MutableState<List<PlannedThrill>>,
    thrillPlanError: MutableState<String?>,
) {
    // Set before switching threads so the spinner shows and any stale error clears at once.
    loading.value = true
    errorMsg.value = null
    withContext(Dispatchers.IO) {
        try {
            // 主数据：爽点伏笔（失败即报错）
            val ch = ChapterInference.inferCurrentChapter(wsId)
            val list = parseStoryHooks(Api.getStoryHooks(wsId))
            // 辅数据：立项阶段爽点计划（读取或解析异常时 runCatching 折成失败态，不拖垮主数据）
            val plan = runCatching {
                parseThrillPlan(readWorkspaceText(wsId, "立项规划/爽点计划.md"))
            }
            withContext(Dispatchers.Main) {
                applyStoryHooks(
                    ch, list, plan,
                    chapterIsManual, currentChapter,
                    hooks, thrillPlan, thrillPlanError,
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { errorMsg.value = e.message ?: "加载失败" }
        } finally {
            // Runs after success or failure, so loading is always reset.
            withContext(Dispatchers.Main) { loading.value = false }
        }
    }
}
