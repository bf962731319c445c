/*
 * Finds the growth ladder markdown file under the workspace's planning folder and opens it in the
 * reader by id and path, putting any failure into errorState as readable text.
 */
package com.melvania.mobile

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private suspend fun openGrowthLadder(
    wsId: String,
    openReader: (String, String) -> Unit,
    errorState: MutableState<String>
) {
    try {
        val target = withContext(Dispatchers.IO) {
            objects(Api.children(wsId, "立项规划", "成长阶梯.md"))
                .firstOrNull { it.optString("name") == "成长阶梯.md" }
        }
        if (target == null) {
            errorState.value = "暂时没有读到成长阶梯文件，请刷新资料后重试。"
            return
        }
        openReader(target.optString("id"), target.optString("path"))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorState.value = friendlyError(error)
    }
}

/**
 * Entries that aren't JSON objects are dropped.
 */
private fun objects(arr: JSONArray): List<JSONObject> = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
