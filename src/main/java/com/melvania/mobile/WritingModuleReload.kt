/*
 * Reloads the writing book state into Compose holders, setting the loading flag and clearing any
 * old error before loading.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

internal suspend fun reload(wsId: String?, force: Boolean, loading: MutableState<Boolean>, bookLoadError: MutableState<String?>, state: MutableState<WritingBookState?>) {
    loading.value = true; bookLoadError.value = null
    // A null wsId throws at !! and is handled by the catch like any other load failure.
    try { state.value = loadWritingBookState(wsId!!, force) }
    catch (e: Exception) { state.value = null; bookLoadError.value = friendlyError(e) }
    finally { loading.value = false }
}
