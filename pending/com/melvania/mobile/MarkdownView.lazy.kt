/*
 * Renders markdown as a lazily composed list. MarkdownView parses the text with
 * parseMarkdownBlocks, remembers the blocks per markdown string and hands each one to
 * MarkdownBlockView, which picks a layout by block kind. Paragraph and list-item text is split
 * into styled spans by tokenizeInline and drawn by InlineText as one annotated string. Tables go
 * to MarkdownTable, which sizes columns from cell lengths. The MdBlock types declared here are
 * also what the parser builds, so a change to their fields affects parsing as well as rendering.
 */
package com.melvania.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Block model ───────────────────────────────────────────────────────────────

sealed class MdBlock {
    /**
     * level is the number of leading '#' marks, 1 to 6 as parsed; this renderer styles 1, 2 and 3
     * separately and draws every other level alike.
     */
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    /**
     * indent is the nesting step the parser derives from leading whitespace, two characters per
     * step, clamped to 0..4. number is the parsed ordinal, 1 for unordered items. checked only
     * matters when isTask is true, and text has the marker and any task box removed.
     */
    data class ListItem(
        val indent: Int,
        val ordered: Boolean,
        val number: Int,
        val isTask: Boolean,
        val checked: Boolean,
        val text: String
    ) : MdBlock()
    /**
     * language is the trimmed text after the opening fence, empty if none. code is the lines
     * between the fences joined with '\n', with their indentation kept.
     */
    data class CodeBlock(val language: String, val code: String) : MdBlock()
    /**
     * Each entry is one source line with its leading '>' and at most one following space removed.
     */
    data class BlockQuote(val lines: List<String>) : MdBlock()
    /**
     * Rows may have more or fewer cells than headers, so renderers read cells with getOrElse and
     * fill gaps with empty text.
     */
    data class Table(val headers: List<String>, val rows: List<List<String>>) : MdBlock()
    object Divider : MdBlock()
}

/** A block together with the 1-based line range it covers in its source. */
data class IndexedMdBlock(val block: MdBlock, val startLine: Int, val endLine: Int)

// ── Pre-tokenised inline spans ────────────────────────────────────────────────

private sealed class Span {
    /**
     * As tokenizeInline builds them, at most one of bold, italic and code is true, and plain runs
     * have all three false, so styles never combine.
     */
    data class Text(val text: String, val bold: Boolean, val italic: Boolean, val code: Boolean) : Span()
    data class Link(val text: String, val url: String) : Span()
}

/** Tokenise inline markdown once; callers cache the result per string with remember. */
private fun tokenizeInline(raw: String): List<Span> {
    // Scans left to right, keeping textStart at the start of the pending plain run. When a marker
    // pair is found, the run is flushed, the marked span is emitted, and both cursors jump past
    // the closing marker. Example: "a **b** c" gives plain "a ", bold "b", plain " c". Span
    // contents are never re-scanned, so "**a `b`**" is one bold span that shows the backticks.
    val spans = mutableListOf<Span>()
    var i = 0
    var textStart = 0

    fun flush(end: Int) {
        if (end > textStart) spans += Span.Text(raw.substring(textStart, end), false, false, false)
    }

    while (i < raw.length) {
        // Bold: **text**
        if (i + 1 < raw.length && raw[i] == '*' && raw[i + 1] == '*') {
            // end must leave at least one character between the pairs. "****" fails here and in
            // the italic test, so it stays plain text.
            val end = raw.indexOf("**", i + 2)
            if (end > i + 2) {
                flush(i); spans += Span.Text(raw.substring(i + 2, end), true, false, false)
                i = end + 2; textStart = i; continue
            }
        }
        // Italic: *text*
        if (raw[i] == '*') {
            // A '*' with no later '*', or one immediately followed by another, is not italic and
            // stays in the plain run.
            val end = raw.indexOf('*', i + 1)
            if (end > i + 1) {
                flush(i); spans += Span.Text(raw.substring(i + 1, end), false, true, false)
                i = end + 1; textStart = i; continue
            }
        }
        // Code: `text`
        if (raw[i] == '`') {
            val end = raw.indexOf('`', i + 1)
            if (end > i + 1) {
                flush(i); spans += Span.Text(raw.substring(i + 1, end), false, false, true)
                i = end + 1; textStart = i; continue
            }
        }
        // Link: [text](url)
        if (raw[i] == '[') {
            val closeBracket = raw.indexOf(']', i + 1)
            // The ']' must be directly followed by '('. "[a] (b)" or a bracket without a link part
            // stays plain text.
            if (closeBracket > i && closeBracket + 1 < raw.length && raw[closeBracket + 1] == '(') {
                // The URL ends at the first ')' after the '('. "[a](b(c))" gives URL "b(c", and
                // the last ')' falls back into the plain run.
                val closeParen = raw.indexOf(')', closeBracket + 2)
                if (closeParen > closeBracket) {
                    flush(i)
                    spans += Span.Link(
                        raw.substring(i + 1, closeBracket),
                        raw.substring(closeBracket + 2, closeParen)
                    )
                    i = closeParen + 1; textStart = i; continue
                }
            }
        }
        // No token starts here. Advancing without touching textStart keeps this character in the
        // pending plain run.
        i++
    }
    // Emits whatever plain text follows the last token; an empty input yields an empty list.
    flush(raw.length)
    return spans
}

// ── Public composables ────────────────────────────────────────────────────────

@Composable
fun MarkdownView(
    markdown: String,
    modifier: Modifier = Modifier,
) {
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    // Only blocks scrolled into view are composed, so long documents are not rendered all at once.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Items are keyed by position, so after an edit a block's remembered state follows its
        // index rather than its content.
        items(blocks.size, key = { it }) { idx ->
            MarkdownBlockView(blocks[idx])
        }
    }
}

/**
 * Chooses a layout per block kind. The opt-in covers LocalOverscrollConfiguration, which the list
 * items use.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MarkdownBlockView(block: MdBlock) {
    val mono = FontFamily.Monospace
    when (block) {
        is MdBlock.Divider -> HorizontalDivider(
            color = MelvaniaLightAlpha20,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        is MdBlock.Heading -> {
            // Level 2, for example, gets 18 sp SemiBold with a line height of 18 × 1.3 = 23.4 sp.
            // Every level above 3 falls to the 13 sp style.
            val (fs, fw, pad) = when (block.level) {
                1 -> Triple(22.sp, FontWeight.Bold, PaddingValues(top = 10.dp, bottom = 4.dp))
                2 -> Triple(18.sp, FontWeight.SemiBold, PaddingValues(top = 8.dp, bottom = 3.dp))
                3 -> Triple(15.sp, FontWeight.SemiBold, PaddingValues(top = 6.dp, bottom = 2.dp))
                else -> Triple(13.sp, FontWeight.Medium, PaddingValues(top = 4.dp, bottom = 2.dp))
            }
            val tc = when (block.level) { 1, 2 -> MelvaniaLight; 3 -> MelvaniaPrimary; else -> MelvaniaMuted }
            Text(block.text, color = tc, fontSize = fs, fontWeight = fw,
                lineHeight = (fs.value * 1.3f).sp, modifier = Modifier.padding(pad))
        }

        is MdBlock.Paragraph -> {
            val spans = remember(block.text) { tokenizeInline(block.text) }
            InlineText(spans, fontSize = 14.sp, color = MelvaniaLight,
                modifier = Modifier.padding(vertical = 2.dp))
        }

        is MdBlock.ListItem -> {
            // Each indent step adds 14 dp. Indent 2 gives 28 dp plus the 4 dp base start padding,
            // 32 dp in all.
            val indentPx = (block.indent * 14).dp
            // No overscroll effect for list item rows
            CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                Row(Modifier.fillMaxWidth().padding(start = 4.dp + indentPx,
                        end = 4.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    when {
                        // Task items are tested first, so an ordered task line shows a checkbox
                        // and no number.
                        block.isTask -> Text(if (block.checked) "☑" else "☐",
                            color = if (block.checked) Color(0xFF3FB950) else MelvaniaMuted, fontSize = 14.sp,
                            modifier = Modifier.padding(top = 1.dp))
                        block.ordered -> {
                            // Nested ordered items (indent above 0) show a hollow bullet instead
                            // of their number.
                            val num = if (block.indent == 0) "${block.number}." else "◦"
                            Text(num, color = MelvaniaPrimary, fontFamily = mono, fontSize = 12.sp,
                                modifier = Modifier.padding(top = 2.dp).widthIn(min = 22.dp))
                        }
                        else -> Text("•", color = MelvaniaPrimary, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                    val spans = remember(block.text) { tokenizeInline(block.text) }
                    InlineText(spans, fontSize = 13.sp,
                        color = if (block.isTask && block.checked) MelvaniaMuted else MelvaniaLight)
                }
            }
        }

        is MdBlock.CodeBlock -> Column(
            Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .clip(RoundedCornerShape(6.dp)).background(Color(0xFF0D1117)),
        ) {
            // The language label strip is drawn only when the fence named a language.
            if (block.language.isNotEmpty()) {
                Text(block.language, color = MelvaniaPrimary.copy(alpha = 0.8f), fontFamily = mono,
                    fontWeight = FontWeight.Bold, fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth().background(Color(0xFF161B22))
                        .padding(horizontal = 8.dp, vertical = 3.dp))
            }
            Text(block.code, color = Color(0xFFE6EDF3), fontFamily = mono, fontSize = 12.sp,
                lineHeight = 17.sp, modifier = Modifier.padding(8.dp))
        }

        is MdBlock.BlockQuote -> Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp))
                .background(MelvaniaPrimary.copy(alpha = 0.6f)))
            Column(Modifier.padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Quote lines are drawn as plain Text, so inline markup inside a quote is not
                // styled here.
                block.lines.forEach { q ->
                    Text(q, color = MelvaniaMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }

        is MdBlock.Table -> MarkdownTable(block.headers, block.rows)
    }
}

/**
 * Both branches build the same span styles and differ only in links. Without links a plain Text is
 * enough. With links, each link's text is wrapped in a "URL" string annotation and drawn with
 * ClickableText, whose tap handler looks up the annotation at the tapped offset.
 */
@Composable
private fun InlineText(spans: List<Span>, fontSize: androidx.compose.ui.unit.TextUnit,
                        color: Color, modifier: Modifier = Modifier) {
    if (spans.none { it is Span.Link }) {
        // Fast path: single Text, no clickable
        val annotated = buildAnnotatedString {
            // Code spans shrink to 0.9 of the base size, so 14 sp becomes 12.6 sp. Unset style
            // fields stay null or Unspecified, so the Text-level colour and size show through for
            // plain runs.
            spans.forEach { span ->
                when (span) {
                    is Span.Text -> withStyle(SpanStyle(
                        fontWeight = if (span.bold) FontWeight.Bold else null,
                        fontStyle = if (span.italic) FontStyle.Italic else null,
                        fontFamily = if (span.code) FontFamily.Monospace else null,
                        color = if (span.code) MelvaniaPrimary else Color.Unspecified,
                        background = if (span.code) Color(0xFF1C1C1E) else Color.Unspecified,
                        fontSize = fontSize * if (span.code) 0.9f else 1f,
                    )) { append(span.text) }
                    is Span.Link -> withStyle(SpanStyle(color = MelvaniaPrimary,
                        textDecoration = TextDecoration.Underline)) { append(span.text) }
                }
            }
        }
        // Line height is 1.45 times the font size, so 14 sp gives 20.3 sp.
        Text(annotated, color = color, lineHeight = (fontSize.value * 1.45f).sp, modifier = modifier)
    } else {
        // Links present: annotate link text with its URL
        val annotated = buildAnnotatedString {
            spans.forEach { span ->
                when (span) {
                    is Span.Text -> withStyle(SpanStyle(
                        fontWeight = if (span.bold) FontWeight.Bold else null,
                        fontStyle = if (span.italic) FontStyle.Italic else null,
                        fontFamily = if (span.code) FontFamily.Monospace else null,
                        color = if (span.code) MelvaniaPrimary else Color.Unspecified,
                        background = if (span.code) Color(0xFF1C1C1E) else Color.Unspecified,
                        fontSize = fontSize * if (span.code) 0.9f else 1f,
                    )) { append(span.text) }
                    is Span.Link -> {
                        // The push and pop bracket exactly the link text, so a tap on any of its
                        // characters finds this URL.
                        pushStringAnnotation("URL", span.url)
                        withStyle(SpanStyle(color = MelvaniaPrimary,
                            textDecoration = TextDecoration.Underline)) { append(span.text) }
                        pop()
                    }
                }
            }
        }
        ClickableText(annotated, style = TextStyle(color = color, fontSize = fontSize,
            lineHeight = (fontSize.value * 1.45f).sp), modifier = modifier,
            onClick = { offset ->
                annotated.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()?.let { }
            })
    }
}

@Composable
private fun MarkdownTable(headers: List<String>, rows: List<List<String>>) {
    // One scroll state moves the header and every body row together, since they share the scrolled
    // Row.
    val hScroll = rememberScrollState()
    // Column width derived from longest cell content (capped)
    fun colWidth(col: Int): Dp {
        // Width is recomputed for every cell, and each call scans all rows for the column's
        // longest text. A longest cell of 10 characters gives 10 × 7 + 20 = 90 dp. One character
        // gives 27, raised to 48. Thirty characters give 230, capped at 180.
        val headerLen = headers.getOrElse(col) { "" }.length
        val maxRow = rows.maxOfOrNull { it.getOrElse(col) { "" }.length } ?: 0
        return (maxOf(headerLen, maxRow) * 7 + 20).coerceIn(48, 180).dp
    }

    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Scrollable when wider than screen
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(hScroll)
                .clip(RoundedCornerShape(6.dp))
                .border(1.dp, MelvaniaLightAlpha20, RoundedCornerShape(6.dp)),
        ) {
            // Header
            Column {
                Row(Modifier.background(Color(0xFF161B22))) {
                    // The header count fixes the column count: row cells past it are not drawn,
                    // and missing ones show as empty text.
                    headers.forEachIndexed { ci, h ->
                        Text(h, color = MelvaniaLight, fontWeight = FontWeight.SemiBold, fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.width(colWidth(ci))
                                .padding(horizontal = 8.dp, vertical = 5.dp))
                    }
                }
                // Body rows
                rows.forEachIndexed { ri, row ->
                    val bg = if (ri % 2 == 0) Color(0xFF0A0F14) else Color(0xFF0D1117)
                    Row(Modifier.background(bg)) {
                        headers.forEachIndexed { ci, _ ->
                            val raw = row.getOrElse(ci) { "" }
                            Text(raw, color = MelvaniaLight.copy(alpha = 0.9f), fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.width(colWidth(ci))
                                    .padding(horizontal = 8.dp, vertical = 4.dp))
                        }
                    }
                    // A thin divider goes between rows but not after the last one.
                    if (ri < rows.size - 1)
                        HorizontalDivider(color = MelvaniaLightAlpha20, thickness = 0.5.dp)
                }
            }
        }
    }
}
