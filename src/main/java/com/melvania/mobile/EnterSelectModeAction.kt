package com.melvania.mobile

import androidx.compose.runtime.MutableState

import kotlin.Unit

internal class EnterSelectModeAction(
    private val annotation: AnnotationInfo,
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectedIdsDelegate: MutableState<Set<String>>
) : Function0<Unit> {
    /**
     * Does nothing while already selecting, so an existing selection is never reset to one id.
     */
    override fun invoke() {
        if (!selectModeDelegate.value) {
            selectModeDelegate.value = true
            selectedIdsDelegate.value = setOf(annotation.id)
        }
    }
}
