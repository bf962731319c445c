package com.melvania.mobile

import androidx.compose.runtime.MutableState

/**
 * Surfaces the pending toast message as a snackbar and clears it.
 */
internal class ToastSnackEffect(
    private val toast: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Does nothing when no message is pending.
        val message = toast.value ?: return
        Snack.show(message)
        // Cleared only after Snack.show returns.
        toast.value = null
    }
}
