/*
 * Binds one chapter's workspace id, number, callbacks and shared state into
 * ChapterWorkbenchControls when invoked inside a column, and adds a callback that moves to the
 * next chapter.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("CascadingCallWrapping")
internal class ChapterWorkbenchPanelContent(
    private val wsId: String,
    private val chapter: Int,
    private val openChapter: (String, String) -> Unit,
    private val openEditor: (String, String) -> Unit,
    private val openAnnotation: (String) -> Unit,
    private val openSettlement: (Int) -> Unit,
    private val chText: MutableState<String>,
    private val initialAction: String?,
    private val planningRevision: MutableIntState,
) {
    /**
     * Keying remember on chapter rebuilds onNext when the chapter changes, so chapter 7 writes "8"
     * rather than a stale number.
     */
    @Composable
    operator fun ColumnScope.invoke(view: DispatchView) {
        // Moves the chapter text field on to the next chapter number.
        val onNext = remember(chText, chapter) { { chText.value = (chapter + 1).toString() } }
        // Reading planningRevision.intValue here makes a revision bump recompose this call with
        // the new count.
        ChapterWorkbenchControls(
            wsId, chapter, view, openChapter, openEditor, openAnnotation,
            openSettlement, onNext, initialAction, planningRevision.intValue,
        )
    }
}
