/*
 * Tests of the knowledge import rules that call the app's functions directly rather than through
 * the screen, with Api signed in before each test. They cover guessing a category from a folder
 * name, batching and skipping in file import, strict decoding when uploading a reference book, and
 * splitting long OCR text into parts that a later import replaces.
 */
package com.melvania.mobile

import android.os.Looper
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KnowledgeRulesTest : AppTest() {
    private val me by lazy { server.auth.addAccount(EMAIL, PASSWORD, "青羽") }

    @Before fun signIn() {
        me
        Api.login(EMAIL, PASSWORD)
    }

    /**
     * Each recorded import request's JSON body gives one batch size; the body buffer is cloned so
     * reading it leaves the recording intact.
     */
    private fun importBatches(): List<Int> = server.requests.filter { it.path!!.endsWith("/entries/import") }
        .map { JSONObject(it.body.clone().readUtf8()).getJSONArray("items").length() }

    @Test fun folderNamesGuessTheCategoryFirstMatchWins() {
        val guesses = listOf("案例素材", "人物对话", "黄金三章", "世界观设定", "投稿攻略", "随手记").map(::importCategory)
        // Each folder name maps to one category; 随手记 ends as method.
        assertEquals(listOf("material", "character", "hook", "world", "topic", "method"), guesses)
    }

    @Test fun importSendsAtMost50ItemsOr3MiBPerBatchAndSkipsEmptyAndHugeFiles() {
        TestDocs.install()
        // 50 short files, 7 of 170,666 three-byte characters (511,998 bytes each), a
        // whitespace-only file and one of 512 KiB + 1 bytes.
        val files = (1..50).map { "短/$it.md" to "第 $it 条" } + (1..7).map { "长/$it.md" to "长".repeat(500 * 1024 / 3) } +
            listOf("空.md" to " \n", "超大.md" to "x".repeat(512 * 1024 + 1))
        val picked = files.map { (path, text) -> TestDocs.file(path, text); ImportFile(TestDocs.doc(path), path) }
        val baseId = server.knowledge.addBase(me.id, "笔记")
        server.requests.clear()
        val result = importFiles(compose.activity.contentResolver, baseId, picked, mapOf("短" to "case"), strip = false)
        assertEquals(ImportResult(created = 57, updated = 0, skipped = 2), result)
        // The 50 short files fill a batch by count; 6 long ones make 3,071,988 bytes, under 3 MiB
        // (3,145,728), while a seventh would pass it, so it goes alone.
        assertEquals(listOf(50, 6, 1), importBatches())
        // Files under 短 take case from the mapping; the rest end as method.
        assertEquals(setOf("case", "method"), server.knowledge.entriesOf(baseId).map { it.category }.toSet())
    }

    // uploadReferenceBook reports progress on the main thread, which a test holds: run it beside.
    private fun onIo(block: suspend () -> JSONObject): JSONObject {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Idles the main looper every 5 ms until the IO job ends, so progress posted there runs;
        // await then rethrows the job's exception.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { job.await() }
    }

    @Test fun referenceBookIsReadInTheChosenEncodingOnly() {
        TestDocs.install()
        val text = "第一章 风起\r\n" + "山雨欲来风满楼。".repeat(30_000)
        TestDocs.file("书/旧书.txt", text.toByteArray(Charset.forName("GB18030")))
        val ws = server.workspaces.create(me, "长篇")
        val resolver = compose.activity.contentResolver
        val wrong = runCatching { onIo { uploadReferenceBook(resolver, TestDocs.doc("书/旧书.txt"), ws.id, "旧书", "UTF-8") {} } }
        // Decoding GB18030 bytes as UTF-8 must fail rather than replace characters.
        assertTrue(wrong.exceptionOrNull() is CharacterCodingException)
        val book = onIo { uploadReferenceBook(resolver, TestDocs.doc("书/旧书.txt"), ws.id, "旧书", "GB18030") {} }
        val parts = server.nodes.inWorkspace(ws.id).filter { !it.isDir && it.path.contains(book.getString("id")) }.sortedBy { it.path }
        assertEquals(listOf("part-0001.txt", "part-0002.txt"), parts.map { it.name })
        assertEquals(2, book.getInt("count"))
        // The parts join back to the exact text, CRLF included.
        assertEquals(text, parts.joinToString("") { it.text })
    }

    @Test fun longOcrTextIsSplitAt480KiBAndStalePartsGoOnReimport() {
        val text = "a" + "山".repeat(200_000)
        val textId = server.ocr.addText(me.id, "长卷", text)
        val baseId = server.knowledge.addBase(me.id, "摘录")
        val first = importOcrReferences(baseId, null, setOf(textId), "material")
        val parts = server.knowledge.entriesOf(baseId).sortedBy { it.sourcePath }
        assertEquals(listOf("ocr:$textId", "ocr:$textId:part-2"), parts.map { it.sourcePath })
        assertEquals(listOf("长卷（1/2）", "长卷（2/2）"), parts.map { it.title })
        // 200,000 山 at 3 bytes plus one a is 600,001 bytes; the cut at 480 KiB (491,520) falls at
        // 1 + 3 × 163,839 = 491,518, since one more 山 would pass it.
        assertEquals(491518, parts[0].content.toByteArray().size)
        assertEquals(text, parts.joinToString("") { it.content })
        assertEquals(OcrImportResult(created = 2, updated = 0, parts = 2, unrecorded = 0), first)

        server.ocr.textsOf(me.id).single().textContent = "山".repeat(1000)
        val again = importOcrReferences(baseId, null, setOf(textId), "material")
        // 1000 characters fit one part: the first entry is updated and the stale part-2 removed.
        assertEquals(OcrImportResult(created = 0, updated = 1, parts = 1, unrecorded = 0), again)
        assertEquals(listOf("长卷"), server.knowledge.entriesOf(baseId).map { it.title })
    }
}
