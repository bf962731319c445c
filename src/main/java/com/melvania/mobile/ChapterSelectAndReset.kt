package com.melvania.mobile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ChapterSelectAndReset(
    private val ch: Int,
    private val selectedChapter: MutableIntState,
    private val readResult: MutableState<ParsedSettlement?>,
    private val readResultBad: MutableState<String?>
) : () -> Unit {
    /**
     * Clears the previous chapter's result and error so they never show under the newly selected
     * chapter.
     */
    override operator fun invoke() {
        selectedChapter.intValue = ch; readResult.value = null; readResultBad.value = null
    }
}
