package com.melvania.mobile

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Per-column width for a table: proportional to the longest cell content,
 * clamped to a sane range, with a little padding. Uniform across all rows so
 * the columns stay aligned. */
fun tableColumnWidths(table: MdBlock.Table, scale: Float = 1f): List<Dp> {
    // Rows may be ragged; a missing cell counts as empty.
    val colCount = maxOf(table.headers.size, table.rows.maxOfOrNull { it.size } ?: 0)
    val perChar = 12f // dp per display unit at scale 1
    return (0 until colCount).map { c ->
        val rows = listOf(table.headers) + table.rows
        val content = rows.maxOf { row ->
            val cell = row.getOrNull(c) ?: ""
            displayWidth(cell)
        }
        // Clamp before padding, so widths run from 80 to 236dp. For example, ten ASCII chars give
        // 5.5 × 12 = 66, plus 16 = 82dp.
        val px = (content * perChar * scale).coerceIn(64f, 220f) + 16f // + padding
        px.dp
    }
}

/** Approximate rendered width in "character units": CJK/wide glyphs = 1.0, others 0.55. */
fun displayWidth(text: String): Float {
    var w = 0.0
    for (ch in text) {
        // This counts UTF-16 units, so each surrogate half adds 1.0.
        w += if (ch.code >= 0x2E80) 1.0 else 0.55
    }
    return w.toFloat()
}

fun hasCjk(text: String): Boolean = text.any { it.code >= 0x2E80 }
