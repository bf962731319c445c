package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** 把书名、类型和目标章数写进刚创建好的空间的书籍档案。 */
internal fun addBookSheetPutProfile(
    newId: String,
    newName: MutableState<String>,
    newGenre: MutableState<String>,
    newChapters: MutableState<String>
): JSONObject =
    Api.putBookProfile(
        newId, true, null, newName.value.trim(), newGenre.value,
        parseTargetChapters(newChapters.value)
    )
