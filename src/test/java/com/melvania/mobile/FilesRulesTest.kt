/*
 * Tests the reader and editor helpers as plain functions over Compose state objects created
 * directly, without any UI. The cases cover opening the annotation sheet from a selection,
 * clearing the selection, finding annotations per line, splitting markdown into blocks with their
 * source line ranges and attaching annotation cards, and mapping an editor selection to lines.
 */
package com.melvania.mobile

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {
    /**
     * Builds a pending annotation spanning the given start and end lines, anchored unless another
     * status is passed.
     */
    private fun ann(id: String, start: Int, end: Int, anchor: String = "anchored") =
        AnnotationInfo(id, "n-1", start, end, "", "", "pending", 0, null, anchorStatus = anchor)

    @Test fun readerSelectionOpensTheSheetTopDownAndOnlyOnReviewableFiles() {
        val start = mutableIntStateOf(5)
        val end = mutableIntStateOf(2)
        val sheet = mutableStateOf(false)
        val toast = mutableStateOf<String?>(null)
        // With new annotations switched off, the sheet stays closed and a toast explains why.
        readerScreenOpenSheet(mutableStateOf(false), toast, start, end, sheet, 5, 2)
        assertFalse(sheet.value)
        assertTrue(toast.value!!.contains("关闭新增批注"))
        // A selection given bottom-up as 5..2 is stored top-down as 2..5, and the sheet opens.
        readerScreenOpenSheet(mutableStateOf(true), toast, start, end, sheet, 5, 2)
        assertEquals(listOf(2, 5, true), listOf(start.intValue, end.intValue, sheet.value))
        val anchor = mutableStateOf<Int?>(2)
        val anchorEnd = mutableIntStateOf(3)
        // Clearing resets the anchor to null and the three positions to -1.
        clearSelection(anchor, anchorEnd, start, end)
        assertEquals(listOf(null, -1, -1, -1), listOf(anchor.value, anchorEnd.intValue, start.intValue, end.intValue))
    }

    @Test fun aLineTakesTheFirstAnchoredAnnotationCoveringIt() {
        val anns = mutableStateOf(listOf(ann("lost", 2, 2, "orphaned"), ann("a", 2, 3), ann("b", 3, 3)))
        assertEquals("a", annotationAt(anns, 1)?.id)
        assertEquals("a", annotationAt(anns, 2)?.id)
        assertNull(annotationAt(anns, 0))
        assertEquals(mapOf(2 to listOf("a", "b")), annCardsAtLine(anns.value).mapValues { (_, v) -> v.map { it.id } })
    }

    @Test fun markdownBlocksKeepTheirSourceLinesAndCarryTheirAnnotations() {
        val lines = listOf("# 第一章", "", "他推开门，", "雨还在下。", "```", "code", "```", "- 一", "| a | b |", "|---|---|", "| 1 | 2 |")
        val blocks = parseMarkdownIndexed(lines, firstLineNo = 1)
        // The blank line is not a block; the fenced code spans 5–7, and the three table lines form
        // one block from 9 to 11.
        assertEquals(listOf(1 to 1, 3 to 4, 5 to 7, 8 to 8, 9 to 11), blocks.map { it.startLine to it.endLine })
        assertEquals(MdBlock.Paragraph("他推开门，\n雨还在下。"), blocks[1].block)
        assertTrue(blocks[4].block is MdBlock.Table)
        // firstLineNo offsets the numbering, so two lines starting at 11 span 11–12.
        assertEquals(listOf(11 to 12), parseMarkdownIndexed(listOf("# a", "b"), firstLineNo = 11).let { b -> listOf(b[0].startLine to b[1].endLine) })
        // Each card goes to the block holding its end line: a (3–4) goes to the paragraph, b (1–6)
        // to the code block (5–7), and the orphaned one is dropped.
        val cards = cardsByBlock(blocks, listOf(ann("a", 3, 4), ann("b", 1, 6), ann("lost", 1, 1, "orphaned")))
        assertEquals(mapOf(1 to listOf("a"), 2 to listOf("b")), cards.mapValues { (_, v) -> v.map { it.id } })
    }

    @Test fun editorSelectionMapsToItsLines() {
        val text = "一\n二\n三"
        assertEquals(2 to 2, selectedLines(text, TextRange(2)))
        assertEquals(1 to 3, selectedLines(text, TextRange(5, 0)))
        assertEquals(1 to 1, selectedLines(text, TextRange(0, 2)))
    }
}
