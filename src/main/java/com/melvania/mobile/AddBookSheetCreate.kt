/*
 * Creates a book in two IO steps, the workspace and then its profile. The new id is kept in
 * createdId, so a retry skips the first step. Every outcome except cancellation ends in a toast
 * and busy being cleared.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addBookSheetCreate(
    onShowToast: (String) -> Unit,
    onJoined: (String) -> Unit,
    createdId: MutableState<String?>,
    storage: CloudStorageChoice,
    newName: MutableState<String>,
    newGenre: MutableState<String>,
    newChapters: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // 空间创建过但档案没写成时重试，复用已创建的空间，避免同名重复建书。
        val id = createdId.value
            ?: withContext(Dispatchers.IO) { addBookSheetCreateWorkspace(storage, newName) }
                .also { createdId.value = it }
        withContext(Dispatchers.IO) {
            addBookSheetPutProfile(id, newName, newGenre, newChapters)
        }
        onShowToast("已创建《${newName.value.trim()}》并加入书架")
        onJoined(id)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failed
        // create.
        throw e
    } catch (e: Exception) {
        // A non-null createdId means only the profile write failed, so the message asks for a
        // retry.
        createdId.value.let { made ->
            onShowToast(
                if (made == null) "创建失败：${friendlyError(e)}"
                else "空间已创建，加入书架失败：${friendlyError(e)}。请重试。"
            )
        }
    }
    busy.value = false
}
