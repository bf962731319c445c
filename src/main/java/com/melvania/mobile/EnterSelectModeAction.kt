/*
 * Starts multi-select from one annotation and makes it the only selected id; if select mode is
 * already on, the call changes nothing and the current selection stays.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal class EnterSelectModeAction(
    private val annotation: AnnotationInfo,
    private val selectModeState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (!selectModeState.value) {
            selectModeState.value = true
            selectedIdsState.value = setOf(annotation.id)
        }
    }
}
