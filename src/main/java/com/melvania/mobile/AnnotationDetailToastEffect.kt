package com.melvania.mobile

import androidx.compose.runtime.MutableState

// Shows a pending toast message once and clears it.
suspend fun annotationDetailToastEffect(toast: MutableState<String?>) {
    toast.value?.let { msg ->
        Snack.show(msg)
        // This is cleared after showing, so a rerun with null shows nothing.
        toast.value = null
    }
}
