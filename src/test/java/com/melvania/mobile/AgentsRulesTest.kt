/*
 * Checks the mobile agent's rules without UI: path normalization, tools working inside a book
 * directory, the run's write budget, run persistence, and the loop stopping when its heartbeat
 * fails. Every test gets a fresh temporary directory as the book root. The loop test wires a
 * scripted ModelClient, a ViolationReporter, a slow DeleteConfirmer and a RunStore into
 * MobileAgentLoop. It then reads both the returned outcome and the status saved on disk.
 */
package com.melvania.mobile

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentsRulesTest {
    private val root: File = Files.createTempDirectory("book").toFile()

    /**
     * Shorthand that defaults to read_file on the mobile host. normalize returns a pair of the
     * cleaned path and an error code, with exactly one of them null in every case below.
     */
    private fun norm(path: String?, tool: String = "read_file", host: String = "mobile") = AgentToolPath.normalize(path, tool, host)

    @Test fun normalizeKeepsBookRelativeTextPathsAndRefusesTheRest() {
        assertEquals("正文/第001章.md" to null, norm("正文/第001章.md"))
        // A null path is taken as the book root for list_dir, while an empty string for read_file
        // is refused as PATH_EMPTY.
        assertEquals("" to null, norm(null, "list_dir"))
        assertEquals(null to "PATH_EMPTY", norm(""))
        assertEquals(null to "PATH_TRAVERSAL", norm("正文/../../x.md"))
        assertEquals(null to "PATH_ABSOLUTE", norm("/etc/x.txt"))
        assertEquals(null to "PATH_ABSOLUTE", norm("C:/x.txt"))
        // Percent-encoded dots are caught as PATH_ENCODED before any traversal check could see
        // them decoded.
        assertEquals(null to "PATH_ENCODED", norm("%2e%2e/x.txt"))
        assertEquals(null to "PATH_BAD_CHAR", norm("正文\\x.txt"))
        assertEquals(null to "PATH_BAD_CHAR", norm("第一章?.md"))
        assertEquals(null to "PATH_BAD_SEGMENT", norm("正文//x.md"))
        assertEquals(null to "PATH_HIDDEN", norm(".agent/run.json"))
        // On the mobile host only text files pass, so png and csv are refused; the cloud host
        // accepts csv.
        assertEquals(null to "FILE_TYPE_NOT_ALLOWED", norm("封面.png"))
        assertEquals(null to "FILE_TYPE_NOT_ALLOWED", norm("表.csv"))
        assertEquals("表.csv" to null, norm("表.csv", host = "cloud"))
        // An unknown tool name is refused as UNKNOWN_TOOL even when its path is valid.
        assertEquals(null to "UNKNOWN_TOOL", norm("x.md", "run_shell"))
    }

    @Test fun toolsStayInsideTheBookAndDeleteOnlyAsksForConfirmation() {
        File(root, "草稿.txt").writeText("旧")
        val outside = AgentTools.execute("read_file", JSONObject().put("path", "../x.txt"), root)
        // A traversing path comes back as a violation rather than as file text.
        assertEquals("PATH_TRAVERSAL", outside.violation)
        val delete = AgentTools.execute("delete_file", JSONObject().put("path", "草稿.txt"), root)
        // delete_file only reports the path as pending; the file keeps its text until a
        // confirmation removes it.
        assertEquals("草稿.txt", delete.pendingDelete)
        assertEquals("旧", File(root, "草稿.txt").readText())
        // 新章 is two CJK characters at 3 UTF-8 bytes each, so the result reports 6 bytes.
        assertEquals("已写入 正文/第001章.md（6 字节）",
            AgentTools.execute("write_file", JSONObject().put("path", "正文/第001章.md").put("content", "新章"), root).text)
    }

    @Test fun budgetRefusesPastItsLimitsWithoutSpendingOnARefusal() {
        // Bytes written go 4, then a refused 7 (over 6 for one file and 11 over 10 in all), then 7
        // after b.md. c.md is refused as a third file past the limit of 2, though 8 bytes would
        // fit. Then comes 10, exactly at the limit, then a refusal at 11. Had a refusal been
        // spent, the fifth call would already overflow.
        val budget = RunBudget(maxWriteBytes = 10, maxFileBytes = 6, maxFilesChanged = 2)
        assertNull(budget.reserve("a.md", 4, 4))
        assertEquals("LIMIT_EXCEEDED", budget.reserve("a.md", 7, 7))
        assertNull(budget.reserve("b.md", 3, 3))
        assertEquals("LIMIT_EXCEEDED", budget.reserve("c.md", 1, 1))
        assertNull(budget.reserve("a.md", 3, 3))
        assertEquals("LIMIT_EXCEEDED", budget.reserve("a.md", 1, 1))
    }

    @Test fun runStoreKeepsTheLatestMessagesAndMarksALeftoverRunInterrupted() {
        val messages = JSONArray()
        // 45 messages, the last one 5000 characters long.
        repeat(45) { messages.put(JSONObject().put("role", "user").put("content", if (it == 44) "长".repeat(5000) else "第$it 条")) }
        RunStore(root).save("run-1", "running", 3, 1L, messages)
        // A run left as running is brought back as interrupted, and that status is written to the
        // store as well.
        val back = RunStore(root).recoverOnStart()!!
        assertEquals("interrupted", back.getString("status"))
        assertEquals("interrupted", RunStore(root).load()!!.getString("status"))
        val kept = back.getJSONArray("messages")
        // Only the latest 40 are kept. 45 − 40 = 5, so the first kept message is 第5 条, and the
        // long last one is cut to 4000 characters.
        assertEquals(40, kept.length())
        assertEquals("第5 条", kept.getJSONObject(0).getString("content"))
        assertEquals(4000, kept.getJSONObject(39).getString("content").length)
    }

    @Test fun loopStopsWhenTheHeartbeatFindsTheSessionEnded() = runTest {
        File(root, "草稿.txt").writeText("旧")
        // The model keeps asking to delete; the user takes longer than a heartbeat to answer.
        val call = JSONObject().put("id", "c1").put("function", JSONObject().put("name", "delete_file").put("arguments", "{\"path\":\"草稿.txt\"}"))
        // The model answers every turn with the same delete_file call, so only the heartbeat can
        // end the loop.
        val client = object : ModelClient {
            override fun chat(body: JSONObject) = JSONObject().put("choices", JSONArray().put(JSONObject()
                .put("message", JSONObject().put("role", "assistant").put("tool_calls", JSONArray().put(call)))))
        }
        var released = false
        val loop = MobileAgentLoop(root, "m", client, object : ViolationReporter { override fun report(tool: String, code: String) = false },
            object : DeleteConfirmer { override suspend fun confirm(path: String): Boolean { delay(61_000); return true } },
            store = RunStore(root), heartbeat = { false }, release = { released = true })
        val outcome = loop.run(emptyList(), "删掉草稿")
        // The loop fails with the ended-session message, records failed in the store and calls
        // release.
        assertEquals(RunOutcome.Failed("会话已结束（可能在别的设备上被结束了）"), outcome)
        assertEquals("failed", RunStore(root).load()!!.getString("status"))
        assertEquals(true, released)
    }
}
