/*
 * Runs one agent session for the UI: it resets the bound state, gets a gateway key and session,
 * then resends the growing message list with the tool definitions each step. A reply without tool
 * calls becomes the final text. A reply with tool calls runs each tool against a fixed book
 * directory and appends its result for the next step. Failures go to the error state, and finally
 * clears the session and busy flag.
 */
package com.melvania.mobile

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** agent 原型：模型 + 工具调用循环（最多 10 步）。
 *  取密钥、开会话、模型调用、工具执行与关会话都在 IO 线程。 */
internal suspend fun runAgentPrototype(context: Context, model: GatewayModelInfo, busy: MutableState<Boolean>, steps: MutableState<List<String>>, finalText: MutableState<String?>, error: MutableState<String?>, sessionId: MutableState<String?>, input: MutableState<String>) {
    busy.value = true; steps.value = emptyList(); finalText.value = null; error.value = null
    // Declared outside try so finally can release the session; it stays null if acquisition
    // failed.
    var opened: String? = null
    try {
        val key = withContext(Dispatchers.IO) { ensureGatewayKey(context) }
        opened = withContext(Dispatchers.IO) { acquireSessionId() }
        sessionId.value = opened
        val bookFilesDir = java.io.File(context.filesDir, "mobile-books/_proto")
        val messages = org.json.JSONArray().put(org.json.JSONObject().put("role", "user").put("content", input.value.trim()))
        var done = false
        for (step in 1..10) {
            val body = org.json.JSONObject()
                .put("model", model.id)
                .put("messages", messages)
                .put("tools", AgentTools.definitions())
            val res = withContext(Dispatchers.IO) { AgentGateway.chat(context, key, opened, body) }
            // A reply with no first choice or message ends the run with an error.
            val msg = res.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: throw IllegalStateException("模型未返回内容")
            // The assistant reply must come before its tool results so each tool_call_id follows
            // the call that asked for it.
            messages.put(msg)
            val toolCalls = msg.optJSONArray("tool_calls")
            if (toolCalls == null || toolCalls.length() == 0) {
                // JSON null content is mapped to an empty string explicitly.
                finalText.value = if (msg.isNull("content")) "" else msg.optString("content"); done = true; break
            }
            for (i in 0 until toolCalls.length()) {
                val tc = toolCalls.optJSONObject(i) ?: continue
                val fn = tc.optJSONObject("function")
                val name = fn?.optString("name") ?: ""
                val argsStr = fn?.optString("arguments") ?: ""
                // Malformed arguments fall back to an empty object, so the tool still runs.
                val args = runCatching { org.json.JSONObject(argsStr) }.getOrElse { org.json.JSONObject() }
                val r = withContext(Dispatchers.IO) { AgentTools.runTool(name, args, bookFilesDir) }
                // The step log keeps only the first 80 argument and 120 result characters.
                steps.value = steps.value + ("$name ${argsStr.take(80)} → ${r.text.take(120)}")
                messages.put(org.json.JSONObject().put("role", "tool").put("tool_call_id", tc.optString("id")).put("content", r.text))
            }
        }
        // Reached only when all 10 steps returned tool calls.
        if (!done && finalText.value == null) finalText.value = "（达到 10 步上限，已停止）"
    } catch (e: SessionLimitException) { error.value = e.message ?: "云端助手名额已满"
    } catch (e: Exception) { error.value = e.message ?: "运行失败"
    } finally {
        sessionId.value = null
        // NonCancellable lets the release finish even when the coroutine was cancelled.
        opened?.let { s -> withContext(NonCancellable + Dispatchers.IO) { releaseSession(s) } }
        busy.value = false
    }
}
