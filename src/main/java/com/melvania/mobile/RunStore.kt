/*
 * Keeps one JSON snapshot of an agent run in a single file under the root. save overwrites it with
 * id, status, step, start time and trimmed messages. load returns null when the file is missing or
 * unreadable. recoverOnStart turns a leftover running status into interrupted. File errors are
 * swallowed, so writes can fail silently.
 */
package com.melvania.mobile

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// agent 运行状态快照，保存在根目录下的 .agent/run.json
class RunStore(private val root: File) {
    private val file = File(root, ".agent/run.json")

    fun load(): JSONObject? {
        return try {
            if (file.isFile) JSONObject(file.readText()) else null
        } catch (e: Throwable) { null }
    }

    fun save(runId: String, status: String, step: Int, startedAt: Long, messages: JSONArray) {
        try {
            file.parentFile?.mkdirs()
            val obj = JSONObject()
                .put("runId", runId)
                .put("status", status)
                .put("step", step)
                .put("startedAt", startedAt)
                .put("messages", trim(messages))
            file.writeText(obj.toString())
        } catch (_: Throwable) {}
    }

    // 残留 running → 标 interrupted 并返回；其它情况原样返回
    fun recoverOnStart(): JSONObject? {
        val saved = load() ?: return null
        if (saved.optString("status") != "running") return saved
        // Written back at once, so later loads also report interrupted.
        saved.put("status", "interrupted")
        try {
            file.parentFile?.mkdirs()
            file.writeText(saved.toString())
        } catch (_: Throwable) {}
        return saved
    }

    // 只取最近 40 条，content 超过 4000 字符的截断
    private fun trim(messages: JSONArray): JSONArray {
        val out = JSONArray()
        // With 55 messages start is 15, keeping indices 15 to 54; non-object entries are skipped,
        // so fewer than 40 may remain.
        val start = maxOf(0, messages.length() - 40)
        for (i in start until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            // A string round trip copy, so truncating content leaves the caller's array untouched.
            val copy = JSONObject(m.toString())
            val content = copy.opt("content")
            if (content is String && content.length > 4000) copy.put("content", content.take(4000))
            out.put(copy)
        }
        return out
    }
}
