package com.melvania.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class KnowledgeRulesTest : AppTest() {
    private val me by lazy { server.auth.addAccount(EMAIL, PASSWORD, "青羽") }

    @Before fun signIn() {
        me
        Api.login(EMAIL, PASSWORD)
    }

    private fun importBatches(): List<Int> = server.requests.filter { it.path!!.endsWith("/entries/import") }
        .map { JSONObject(it.body.clone().readUtf8()).getJSONArray("items").length() }

    @Test fun folderNamesGuessTheCategoryFirstMatchWins() {
        val guesses = listOf("案例素材", "人物对话", "黄金三章", "世界观设定", "投稿攻略", "随手记").map(::importCategory)
        assertEquals(listOf("material", "character", "hook", "world", "topic", "method"), guesses)
    }

    @Test fun importSendsAtMost50ItemsOr3MiBPerBatchAndSkipsEmptyAndHugeFiles() {
        TestDocs.install()
        val files = (1..50).map { "短/$it.md" to "第 $it 条" } + (1..7).map { "长/$it.md" to "长".repeat(500 * 1024 / 3) } +
            listOf("空.md" to " \n", "超大.md" to "x".repeat(512 * 1024 + 1))
        val picked = files.map { (path, text) -> TestDocs.file(path, text); ImportFile(TestDocs.doc(path), path) }
        val baseId = server.knowledge.addBase(me.id, "笔记")
        server.requests.clear()
        val result = importFiles(compose.activity.contentResolver, baseId, picked, mapOf("短" to "case"), strip = false)
        assertEquals(ImportResult(created = 57, updated = 0, skipped = 2), result)
        assertEquals(listOf(50, 6, 1), importBatches())
        assertEquals(setOf("case", "method"), server.knowledge.entriesOf(baseId).map { it.category }.toSet())
    }

    @Test fun longOcrTextIsSplitAt480KiBAndStalePartsGoOnReimport() {
        val text = "a" + "山".repeat(200_000)
        val textId = server.ocr.addText(me.id, "长卷", text)
        val baseId = server.knowledge.addBase(me.id, "摘录")
        val first = importOcrReferences(baseId, null, setOf(textId), "material")
        val parts = server.knowledge.entriesOf(baseId).sortedBy { it.sourcePath }
        assertEquals(listOf("ocr:$textId", "ocr:$textId:part-2"), parts.map { it.sourcePath })
        assertEquals(listOf("长卷（1/2）", "长卷（2/2）"), parts.map { it.title })
        assertEquals(491518, parts[0].content.toByteArray().size)
        assertEquals(text, parts.joinToString("") { it.content })
        assertEquals(OcrImportResult(created = 2, updated = 0, parts = 2, unrecorded = 0), first)

        server.ocr.textsOf(me.id).single().textContent = "山".repeat(1000)
        val again = importOcrReferences(baseId, null, setOf(textId), "material")
        assertEquals(OcrImportResult(created = 0, updated = 1, parts = 1, unrecorded = 0), again)
        assertEquals(listOf("长卷"), server.knowledge.entriesOf(baseId).map { it.title })
    }
}
