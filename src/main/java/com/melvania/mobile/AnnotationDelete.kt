/*
 * Deletes an annotation through io, then hides the confirmation and calls onBack; any exception
 * clears deleting and shows the message in a toast.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal suspend fun deleteAnnotation(annId: String, onBack: () -> Unit, showDeleteConfirm: MutableState<Boolean>, deleting: MutableState<Boolean>, toast: MutableState<String?>) {
    try {
        io { Api.deleteAnnotation(annId) }
        showDeleteConfirm.value = false
        onBack()
    } catch (e: Exception) {
        deleting.value = false
        toast.value = "删除失败：" + e.message
    }
}
