package com.melvania.mobile

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Shows a pending toast message once and then clears it
internal class showToastMessage(private val toastMessageDelegate: MutableState<String?>) {
    /**
     * Null means nothing pending; clearing after show makes a repeated call do nothing.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val toastMessage = toastMessageDelegate.value
        if (toastMessage != null) {
            Snack.show(toastMessage)
            toastMessageDelegate.value = null
        }
    }
}
