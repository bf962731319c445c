/*
 * Keeps each workspace's cockpit snapshot in memory with its read time, rereading the workspace
 * file once the entry reaches maxAgeMs.
 */
package com.melvania.mobile

import java.util.concurrent.ConcurrentHashMap

/** 读取写作空间“驾驶舱快照”：优先内存，过期后从工作区重新读取。 */
object CockpitReader {
    // 工作区 id -> (读取时间, 快照原文)
    private val mem = ConcurrentHashMap<String, Pair<Long, String?>>()

    suspend fun read(wsId: String, maxAgeMs: Long = 60_000L): String? {
        // A cached null is returned too, so a missing file is retried only after the entry
        // expires.
        mem[wsId]?.let { (at, v) -> if (System.currentTimeMillis() - at < maxAgeMs) return v }
        val v = readWorkspaceText(wsId, "写作任务/驾驶舱快照.json")
        mem[wsId] = System.currentTimeMillis() to v
        // 只保存可成功解析的快照
        if (v != null && parseCockpit(v) != null) Api.rememberCockpit(wsId, v)
        return v
    }

    fun clear() = mem.clear()
}
