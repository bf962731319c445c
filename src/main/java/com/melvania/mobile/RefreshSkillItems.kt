/*
 * Reloads skills on the IO dispatcher, keeps only enabled ones, and reports failures through the
 * error state.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun refreshSkillItems(skillItems: MutableState<List<JSONObject>>, skillError: MutableState<String?>) {
    try {
        // A missing items array is treated as an empty list.
        val items = withContext(Dispatchers.IO) { Api.skills().optJSONArray("items") ?: JSONArray() }
        skillItems.value = (0 until items.length())
            .mapNotNull { items.optJSONObject(it) }
            .filter { it.optBoolean("enabled", true) }
        skillError.value = null
    } catch (error: Exception) {
        // On failure the previous list stays unchanged.
        skillError.value = "Skill 已导入，但刷新列表失败：${friendlyError(error)}"
    }
}
