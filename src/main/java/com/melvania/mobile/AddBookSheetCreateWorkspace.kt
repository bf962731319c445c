/*
 * Creates a workspace under the trimmed title and returns its id.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState

/** 用所选的存储方式和同意版本创建空间，返回新空间 id。 */
internal fun addBookSheetCreateWorkspace(
    storage: CloudStorageChoice,
    newName: MutableState<String>
): String {
    val w = Api.createWorkspace(
        newName.value.trim(), null, storage.mode, storage.consentVersion
    )
    val id = w.optString("id")
    // A missing or blank id raises ApiException, so an empty id is never returned.
    if (id.isBlank()) {
        throw ApiException("CREATE_FAILED", "服务端没有返回空间编号")
    }
    return id
}
