/*
 * Saves a book's profile on the IO dispatcher, then toasts and passes the book id to onJoined. On
 * failure it toasts the error and clears busy.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun addBookToShelf(
    onShowToast: (String) -> Unit,
    wName: String,
    onJoined: (String) -> Unit,
    w: JSONObject,
    profiles: Map<String, JSONObject>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) { addBookSheetSaveProfile(w, profiles) }
        onShowToast("已加入书架：《$wName》")
        onJoined(w.optString("id"))
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than showing a failure toast.
        throw e
    } catch (e: Exception) {
        onShowToast("加入失败：${e.message}")
        busy.value = false
    }
}
