package com.melvania.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Sends an annotation action unless one is already in flight. A reply without a redispatched task
// means the desktop side did not pick the action up, which is reported through the error state.
private fun sendBlueprintAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    view: DispatchView,
    annId: String,
    action: JSONObject
) {
    var busy by busyState
    var error by errorState
    // The flag is set before the coroutine starts, so a second tap in the meantime is dropped
    // instead of sending the action twice.
    if (busy) return
    busy = true
    error = null
    scope.launch {
        try {
            val reply = withContext(Dispatchers.IO) { reply(annId, action) }
            // isNull is true both when the key is absent and when it holds JSON null; either
            // counts as not picked up.
            if (reply.isNull("redispachedTaskId")) {
                val why = agentSkipLabel(reply.optString("dispatchSkipReason").takeIf { it.isNotBlank() })
                error = "操作已保存，但电脑端没有接收" + (why?.let { "：$it" } ?: "") + "，请重试。"
            }
            view.refresh()
        } catch (e: Exception) {
            error = "发送失败：" + friendlyError(e)
        }
        busy = false
    }
}

// Closes the shelf and, when the annotation is ready, asks for a refresh.
private fun dismissShelf(
    ready: Boolean,
    showShelfState: MutableState<Boolean>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    view: DispatchView,
    annId: String
) {
    // The shelf closes even if the refresh below is dropped because another action is still busy.
    showShelfState.value = false
    if (ready) {
        sendBlueprintAction(scope, busyState, errorState, view, annId, JSONObject().put("action", "refresh"))
    }
}

private fun openFromShelf(openAnnotation: (String) -> Unit, showShelfState: MutableState<Boolean>, id: String) {
    showShelfState.value = false
    openAnnotation(id)
}

private fun blueprintValueText(key: String, value: Any?): String = when (key) {
    "antiTropes", "banned", "villains" -> arrayLines(value as? JSONArray).ifBlank { "无" }
    "conflict" -> (value as? JSONObject)?.let {
        "表层：" + it.optString("surface") + "\n中层：" + it.optString("middle") + "\n核心：" + it.optString("core")
    } ?: ""
    "hooks" -> (value as? JSONObject)?.let {
        "爽点循环：" + it.optString("loop") + "\n开篇钩子：" + it.optString("opening") +
            "\n期待钩子：" + arrayLines(it.optJSONArray("expect"))
    } ?: ""
    // Option lists: the chosen entry is marked with a filled dot
    "titles", "style" -> (value as? JSONObject)?.let { v ->
        val options = v.optJSONArray("options") ?: JSONArray()
        // optInt gives 0 when "chosen" is missing, so the first option is then marked.
        val chosen = v.optInt("chosen")
        val lines = (0 until options.length()).joinToString("\n") { i ->
            (if (i == chosen) "●" else "○") + " " + options.optString(i)
        }
        val reason = if (key == "style" && v.optString("reason").isNotBlank()) {
            "\n理由：" + v.optString("reason")
        } else {
            ""
        }
        lines + reason
    } ?: ""
    else -> value?.toString() ?: ""
}

/**
 * A null array yields an empty string, which the list keys above turn into "无".
 */
private fun arrayLines(arr: JSONArray?): String =
    (0 until (arr?.length() ?: 0)).joinToString("\n") { arr?.optString(it) ?: "" }

/**
 * "  a \n\n b" becomes ["a","b"], so blank lines never reach the array.
 */
internal fun linesArray(text: String): JSONArray =
    JSONArray(text.lines().map { it.trim() }.filter { it.isNotBlank() })

private fun reply(id: String, action: JSONObject): JSONObject =
    RemoteStore.annotationAction(id, action)
