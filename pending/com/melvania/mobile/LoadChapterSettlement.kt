package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun loadChapterSettlement(
    wsId: String,
    force: Boolean,
    loadingInfo: MutableState<Boolean>,
    infoError: MutableState<String?>,
    chapters: MutableState<Map<Int, String>>,
    settled: MutableState<Map<Int, String>>,
    hooks: MutableState<List<StoryHookInfo>>,
    currentChapter: MutableIntState,
    selectedChapter: MutableIntState,
    readResult: MutableState<ParsedSettlement?>,
    readResultBad: MutableState<String?>
) {
    loadingInfo.value = true; infoError.value = null
    try {
        val st = loadWritingBookState(wsId, force)
        chapters.value = st.chapters; settled.value = st.settled; hooks.value = st.hooks; currentChapter.intValue = st.currentChapter
        // Keep the user's selection unless it no longer names a loaded chapter or a reload was
        // forced. Then pick the first unsettled chapter, else the current one, and clear the stale
        // read result.
        if (!chapters.value.containsKey(selectedChapter.intValue) || force) {
            selectedChapter.intValue = st.unsettled.firstOrNull() ?: st.currentChapter
            readResult.value = null; readResultBad.value = null
        }
    } catch (e: Exception) {
        // On failure, reset to empty state so no earlier data shows beside the error.
        chapters.value = emptyMap(); settled.value = emptyMap(); hooks.value = emptyList(); currentChapter.intValue = 0; selectedChapter.intValue = 0
        readResult.value = null; readResultBad.value = null
        infoError.value = friendlyError(e)
    } finally { loadingInfo.value = false }
}
