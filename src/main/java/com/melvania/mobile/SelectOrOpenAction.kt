/*
 * Toggles the annotation's id in the shared selection while select mode is on; otherwise it opens
 * the annotation by passing its id to the callback.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal class SelectOrOpenAction(
    private val selected: Boolean,
    private val annotation: AnnotationInfo,
    private val openAnnotation: (String) -> Unit,
    private val selectModeState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectModeState.value) {
            selectedIdsState.value =
                if (selected) {
                    selectedIdsState.value - annotation.id
                } else {
                    selectedIdsState.value + annotation.id
                }
        } else {
            openAnnotation.invoke(annotation.id)
        }
    }
}
