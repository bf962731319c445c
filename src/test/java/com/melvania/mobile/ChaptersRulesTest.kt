package com.melvania.mobile

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChaptersRulesTest {
    /**
     * Builds a ChapterFile from only a chapter number and a path: the name is "n" plus the number,
     * the file name is the last path segment, and the remaining fields are zero or empty.
     */
    private fun cf(ch: Int, path: String) = ChapterFile(ch, path, "n$ch", path.substringAfterLast('/'), 0, "", 0)

    @Test fun chapterNumbersComeFromTheFileName() {
        // Leading zeros are dropped ("012" gives 12), a bare numeric prefix counts, and spaces
        // inside 第…章 are accepted.
        assertEquals(12, ChapterInference.chapterOfPath("正文/卷一/第012章_夜行.md"))
        assertEquals(7, ChapterInference.chapterOfPath("正文/007 归来.md"))
        assertEquals(3, ChapterInference.chapterOfPath("第 3 章.txt"))
        // A name with no digits gives null, and so does one whose digits are followed by 年.
        assertNull(ChapterInference.chapterOfPath("正文/序章.md"))
        assertNull(ChapterInference.chapterOfPath("正文/2024年记.md"))
    }

    @Test fun filesTheAppAndDesktopWriteAreNotChapters() {
        // These paths all carry chapter numbers but are skipped: settlement summaries, the .agent
        // folder, audit reports, and a file whose name ends in 大纲 after its 第…章.
        assertTrue(ChapterInference.skipPath("章节结算/第002章-摘要.md"))
        assertTrue(ChapterInference.skipPath(".agent/第001章.md"))
        assertTrue(ChapterInference.skipPath("AI味检测/第001-003章.md"))
        assertTrue(ChapterInference.skipPath("正文/第010章大纲.md"))
        assertFalse(ChapterInference.skipPath("正文/第003章_归来.md"))
    }

    @Test fun theManuscriptFolderIsTheDeepestSharedByFourFifths() {
        // All three folders sit under 正文, but 卷一 holds only 2 of the 3, which is below four
        // fifths, so 正文 is the deepest folder that qualifies.
        assertEquals("正文", ChapterInference.pickManuscriptDir(listOf("正文/卷一", "正文/卷一", "正文/卷二")))
        // A stray copy elsewhere loses to the folder most chapters share; the first path wins a number.
        val cands = (1..5).map { cf(it, "正文/第00${it}章.md") } + cf(2, "旧稿/第002章.md")
        // 5 of the 6 paths share 正文 (5/6 ≈ 0.83 ≥ 0.8), so the 旧稿 copy of chapter 2 is left out
        // and each chapter maps to its 正文 file.
        assertEquals(listOf("正文/第001章.md", "正文/第002章.md", "正文/第003章.md", "正文/第004章.md", "正文/第005章.md"),
            ChapterInference.manuscriptOf(cands, null).values.map { it.path })
        // Naming the folder restricts the result to files in it, which leaves only chapter 2.
        assertEquals(listOf(2), ChapterInference.manuscriptOf(cands, "旧稿").keys.toList())
    }

    @Test fun cockpitSnapshotsOfAnotherVersionAreIgnoredAndNextStandsInForTodos() {
        // Only version 1 is read; another version or text that is not JSON gives null.
        assertNull(parseCockpit("""{"v":2,"next":{"key":"settle","text":"结算第 3 章"}}"""))
        assertNull(parseCockpit("not json"))
        val view = parseCockpit("""{"v":1,"next":{"key":"settle","text":"结算第 3 章"}}""")!!
        assertEquals("结算第 3 章", view.next)
        assertEquals(listOf("settle"), view.todos.map { it.kind })
        // "write" is the next step, not a todo; blank todos are dropped.
        assertTrue(parseCockpit("""{"v":1,"next":{"key":"write","text":"写第 4 章"}}""")!!.todos.isEmpty())
        assertEquals(listOf("补伏笔"), parseCockpit("""{"v":1,"todos":[{"kind":"hooks","text":"补伏笔"},{"kind":"plan","text":" "}]}""")!!.todos.map { it.text })
    }

    @Test fun crossBookTodosTakeThreePerBookByPriority() {
        fun view(vararg p: Int) = parseCockpit(JSONObject().put("v", 1).put("todos", JSONArray(p.map {
            JSONObject().put("kind", "k$it").put("text", "t$it").put("priority", it) })).toString())!!
        // Book c has no snapshot and adds nothing. From a's priorities 5, 1, 9, 2 the expected
        // result keeps t5, t1 and t9, its first three listed, and drops t2. b adds t3, and the
        // merged list runs by ascending priority: 1, 3, 5, 9.
        val todos = crossBookTodos(listOf("a" to "甲", "b" to "乙", "c" to "丙"), mapOf("a" to view(5, 1, 9, 2), "b" to view(3)))
        assertEquals(listOf("t1" to "甲", "t3" to "乙", "t5" to "甲", "t9" to "甲"), todos.map { it.text to it.bookTitle })
    }

    @Test fun onlyWritingJobAnnotationsAreBookJobs() {
        // The body opens with a 【写作任务 · kind】《book》title header, and the labels include 写作任务.
        val job = JSONObject().put("id", "a1").put("body", "【写作任务 · AI 味检测】《雪夜》全书\n正文")
            .put("labels", JSONArray(listOf("写作任务", "AI 味检测"))).put("status", "pending").put("updatedAt", "2026-12-16T08:00:00Z")
        val row = bookJobRow(job)!!
        // The row's kind label and title match the header's AI 味检测 and 全书.
        assertEquals("AI 味检测" to "全书", row.kindLabel to row.title)
        // The same job labelled only 疑问 is not treated as a book job, so the result is null.
        assertNull(bookJobRow(JSONObject(job.toString()).put("labels", JSONArray(listOf("疑问")))))
    }

    @Test fun aSettlementRecordReadsTheResultBesideItsSummary() {
        // The record is a summary paragraph followed by a ## 爽点 list; only the bullet tagged
        // 【type·size】 becomes a beat, and the untagged "随手一笔" is dropped.
        val md = "少年夜行，拾得断剑。\n\n## 爽点\n- 【打脸·大】当众拆穿\n- 随手一笔"
        val json = JSONObject().put("result", JSONObject().put("chapter", 2).put("summary", "少年夜行")
            .put("newHookCandidates", JSONArray().put(JSONObject().put("title", "断剑")).put(5))
            .put("upsert", JSONArray().put(JSONObject()).put(JSONObject())).put("mentions", JSONArray().put(JSONObject()))).toString()
        // The 大 size tag is read as strength 3.
        val thrills = listOf(ThrillBeat("打脸", 3, "当众拆穿"))
        // With the JSON beside the record, the chapter and summary come from the result, the two
        // upsert entries and one mention are counted, and the bare number 5 among the hook
        // candidates gives no title, so only 断剑 remains.
        assertEquals(ParsedSettlement(2, "少年夜行", 2, 1, listOf("断剑"), 0, thrills), parseSettlement(md, json))
        // Without the result beside it, the summary is the record's text before its thrills and nothing is counted.
        assertEquals(ParsedSettlement(null, "少年夜行，拾得断剑。", 0, 0, emptyList(), 0, thrills), parseSettlement(md, null))
    }
}
