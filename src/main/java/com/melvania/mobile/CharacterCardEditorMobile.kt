package com.melvania.mobile

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun saveCharacterCardEdit(source: JSONObject, original: String, text: MutableState<String>): JSONObject {
    val id = source.getString("entryId")
    // Refetch so the checks run against the stored content, not the copy loaded earlier.
    val latest = Api.knowledgeEntry(id, false)
    val content = latest.getString("content")
    val nextContent = if (source.optBoolean("multi")) {
        // A shared entry holds several cards: replace only the card's single, unambiguous occurrence
        val index = content.indexOf(original)
        if (index < 0 || index != content.lastIndexOf(original)) throw IllegalStateException("人物卡已变动或无法定位，请先更新作品资料；可复制当前草稿。")
        content.replaceRange(index, index + original.length, text.value.trimEnd())
    } else {
        // Trailing whitespace is ignored, so only real edits made elsewhere count as a conflict.
        if (content.trimEnd() != original.trimEnd()) throw IllegalStateException("人物卡已在别处修改，请先更新作品资料；可复制当前草稿。")
        text.value
    }
    return Api.updateKnowledgeEntry(id, null, nextContent)
}
