/*
 * Parses markdown text into MdBlock values and renders them with Compose. parseMarkdownBlocks
 * normalises line endings and delegates to parseMarkdownIndexed. That function makes a single
 * forward pass, trying fenced code, blank lines, headings, dividers, quotes, list items and tables
 * in that order, otherwise gathering a paragraph, and it records each block's source line range.
 * MarkdownView stacks the blocks in a Column through MdBlockContent, which styles each block kind.
 * Heading, paragraph, list and table text goes through MarkdownInlineText, which builds its
 * annotated string from buildMarkdownAnnotatedString's single regex. Quotes are re-parsed into
 * inner blocks and rendered recursively at a slightly smaller scale.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Parser ────────────────────────────────────────────────────────────────────

private val HEADING_RE = Regex("""^(#{1,6})\s+(.*)$""")
/**
 * Same opening as HEADING_RE without needing the rest of the line; the paragraph loop uses it to
 * stop at any heading. Both require whitespace after 1 to 6 '#', so "#tag" and "####### x" are not
 * headings.
 */
private val HEADING_PREFIX_RE = Regex("""^(#{1,6})\s+""")
/**
 * Group 1 is leading whitespace, group 2 the marker and group 3 the item text. The whitespace
 * required after the marker keeps "*word*" from reading as a list item.
 */
private val UL_RE = Regex("""^(\s*)([*+-])\s+(.*)$""")
/**
 * Same groups as UL_RE, with group 2 being the digits before the '.'.
 */
private val OL_RE = Regex("""^(\s*)(\d+)\.\s+(.*)$""")
/**
 * Matches the start of either list form; the paragraph loop stops at it.
 */
private val LIST_PREFIX_RE = Regex("""^(\s*)([*+-]|\d+\.)\s+""")

/**
 * Blank input returns at once. "\r\n" becomes "\n" before splitting, so lines from such text carry
 * no trailing '\r'. The line ranges are dropped from the result.
 */
fun parseMarkdownBlocks(rawText: String): List<MdBlock> {
    if (rawText.isBlank()) return emptyList()
    return parseMarkdownIndexed(rawText.replace("\r\n", "\n").split('\n')).map { it.block }
}


/**
 * Parse a slice of markdown lines, stamping each block with the 1-based source
 * line range it covers. [firstLineNo] is the 1-based line number of lines[0].
 */
fun parseMarkdownIndexed(lines: List<String>, firstLineNo: Int = 1): List<IndexedMdBlock> {
    val blocks = mutableListOf<IndexedMdBlock>()
    // Cursor into lines. Every branch below moves it forward at least one line before continuing,
    // which is what ends the loop.
    var i = 0

    /** Append a block spanning local lines [from, toExclusive) (0-based → absolute). */
    fun add(b: MdBlock, from: Int, toExclusive: Int) {
        blocks += IndexedMdBlock(b, firstLineNo + from, firstLineNo + toExclusive - 1)
    }

    // Needs at least three of one of '-', '*' or '_', with only spaces between. "- - -" and "***"
    // qualify; "--" and "-*-" do not.
    fun isDivider(line: String): Boolean {
        val s = line.trim()
        if (s.length < 3) return false
        val c = s[0]
        if (c != '-' && c != '*' && c != '_') return false
        return s.all { it == c || it == ' ' } && s.count { it == c } >= 3
    }

    while (i < lines.size) {
        // First line of the block being built, kept for its line range.
        val start = i
        val line = lines[i]
        val trimmed = line.trimStart()

        // Fenced code block
        if (trimmed.startsWith("```")) {
            // The fence is found after trimStart, so indented fences count. "```kotlin" yields
            // language "kotlin".
            val lang = trimmed.removePrefix("```").trim()
            val codeLines = mutableListOf<String>()
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                // Code lines are kept untrimmed so their indentation survives.
                codeLines += lines[i]
                i++
            }
            // With no closing fence the block runs to the end of the input. When there is one, it
            // is included in the block's range.
            if (i < lines.size) i++ // skip closing ```
            add(MdBlock.CodeBlock(lang, codeLines.joinToString("\n")), start, i)
            continue
        }

        // Blank line — skip
        if (line.isBlank()) {
            // Blank lines between blocks are skipped and belong to no block's range.
            i++
            continue
        }

        // Heading
        val trimLine = line.trim()
        // Matched against the fully trimmed line, so indented headings count. "##  Title  " gives
        // level 2 with text "Title".
        val hm = HEADING_RE.matchEntire(trimLine)
        if (hm != null) {
            add(MdBlock.Heading(hm.groupValues[1].length, hm.groupValues[2].trim()), start, i + 1)
            i++
            continue
        }

        // Horizontal rule
        if (isDivider(line)) {
            // Checked before the list branch, so "- - -" and "* * *", which UL_RE also matches,
            // become dividers.
            add(MdBlock.Divider, start, i + 1)
            i++
            continue
        }

        // Block quote
        if (line.trimStart().startsWith(">")) {
            val qLines = mutableListOf<String>()
            // Consecutive '>' lines form one quote, and a blank line ends it. Only one '>' is
            // removed per line, so ">> x" keeps "> x", which MdBlockContent re-parses as a nested
            // quote.
            while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                qLines += lines[i].trimStart().removePrefix(">").removePrefix(" ")
                i++
            }
            add(MdBlock.BlockQuote(qLines), start, i)
            continue
        }

        // List items (unordered or ordered)
        val ulMatch = UL_RE.matchEntire(line)
        val olMatch = OL_RE.matchEntire(line)
        if (ulMatch != null || olMatch != null) {
            val (isOrdered, groups) = if (olMatch != null) true to olMatch.groupValues
                                      else false to ulMatch!!.groupValues
            // Two whitespace characters per step, clamped to 0..4. Four spaces give 2, three give
            // 1, and twelve give 6, which is clamped to 4. A tab counts as one character.
            val indent = (groups[1].length / 2).coerceIn(0, 4)
            // Digits too long for Int make toIntOrNull return null, so such an item is numbered 1.
            val number = if (isOrdered) groups[2].toIntOrNull() ?: 1 else 1
            val rest = groups[3]
            // The box must be followed by a space. "[X] " counts as checked like "[x] ", while "[
            // ]x" is ordinary text.
            val isTask = rest.startsWith("[ ] ") || rest.startsWith("[x] ", ignoreCase = true)
            val checked = rest.startsWith("[x] ", ignoreCase = true)
            // Unchecked items drop "[ ] ". Checked items drop their first four characters, so "[X]
            // done" gives "done".
            val text = if (isTask) rest.removePrefix("[ ] ").let {
                if (checked) rest.substring(4) else it
            } else rest
            // Each list line is its own block; a following indented non-list line becomes a
            // separate paragraph.
            add(MdBlock.ListItem(indent, isOrdered, number, isTask, checked, text), start, i + 1)
            i++
            continue
        }

        // GFM table
        if (line.trim().startsWith("|") && line.trim().endsWith("|") && i + 1 < lines.size) {
            // A table needs a separator as its very next line, whose cells are all non-empty and
            // made only of '-' and ':', e.g. "| --- | :-: |". Otherwise the line falls through to
            // the paragraph branch.
            val sep = lines[i + 1].trim()
            if (sep.startsWith("|") && sep.endsWith("|") && sep.removeSurrounding("|").split("|")
                    .all { cell -> cell.trim().let { c -> c.isNotEmpty() && c.all { ch -> ch == '-' || ch == ':' } } }
            ) {
                // Outer pipes are removed and the rest is split on every '|', so "| a | b |" gives
                // headers a and b.
                val headers = line.trim().removeSurrounding("|").split("|").map { it.trim() }
                i += 2
                val rows = mutableListOf<List<String>>()
                // Body rows continue while lines both start and end with '|'; each row keeps
                // whatever cell count it has.
                while (i < lines.size && lines[i].trim().startsWith("|") && lines[i].trim().endsWith("|")) {
                    rows += lines[i].trim().removeSurrounding("|").split("|").map { it.trim() }
                    i++
                }
                add(MdBlock.Table(headers, rows), start, i)
                continue
            }
        }

        // Paragraph — accumulate until blank line, start of new structure, or end
        val paraLines = mutableListOf<String>()
        // Gathers lines until one is blank or would start another block kind, using the same tests
        // as the branches above.
        while (i < lines.size) {
            val cur = lines[i]
            if (cur.isBlank()) break
            if (cur.trimStart().startsWith("```")) break
            if (HEADING_PREFIX_RE.containsMatchIn(cur.trim())) break
            if (isDivider(cur)) break
            if (cur.trimStart().startsWith(">")) break
            if (LIST_PREFIX_RE.containsMatchIn(cur)) break
            // This stop only looks for a '|' at the start of the next line, which is looser than
            // the table branch's separator check.
            if (cur.trim().startsWith("|") && cur.trim().endsWith("|") &&
                i + 1 < lines.size && lines[i + 1].trim().startsWith("|")) break
            paraLines += cur
            i++
        }
        // The first line may already meet a stop rule without having formed its block above, as "|
        // a |" followed by "| b" does. It then becomes a one-line paragraph, so i still advances.
        if (paraLines.isEmpty()) {
            paraLines += lines[i]; i++
        }
        // Paragraph lines keep their line breaks as '\n'.
        add(MdBlock.Paragraph(paraLines.joinToString("\n")), start, i)
    }

    return blocks
}

// ── Public composables ────────────────────────────────────────────────────────

/**
 * 轻量 Markdown 正文渲染：把正文解析成块后逐块纵向排列（间距 4dp）；
 * 没有可渲染的块时以弱化色显示原文，原文为空白则显示占位文字。
 */
@Composable
fun MarkdownView(markdown: String, modifier: Modifier = Modifier) {
    // Parsing reruns only when the markdown string changes.
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    if (blocks.isEmpty()) {
        Text(
            text = if (markdown.isBlank()) "（正文为空）" else markdown,
            color = MelvaNiaTheme.textMuted,
            fontSize = 12.5.sp,
            modifier = modifier.padding(vertical = 4.dp),
        )
        return
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // All blocks are composed at once in a plain Column, so a long document is laid out in
        // full.
        blocks.forEach { MdBlockContent(it) }
    }
}

/**
 * Walks the regex matches left to right. Text between matches is appended unchanged, and each
 * match appends only its inner text under a style for its kind. cursor is the index just past the
 * last consumed character. Token contents are not re-scanned, so "**a `b`**" is bold text that
 * shows the backticks.
 */
fun buildMarkdownAnnotatedString(
    text: String,
    primaryColor: Color,
    textColor: Color,
    codeBg: Color,
    codeColor: Color
): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    val len = text.length
    
    // Inline token patterns, in order: code, link, bold-italic (3 stars), bold, italic, strikethrough
    val tokenRegex = """(`(?<codeText>[^`\n]+)`)|(\[(?<linkText>[^\]\n]+)\]\((?<linkUrl>[^)\s]+)\))|(\*{3}(?<biText>[^*\n]+)\*{3})|(\*{2}(?<bText>[^*\n]+)\*{2}|(?<![\p{L}\p{N}_])__(?<bText2>[^_\n]+)__(?![\p{L}\p{N}_]))|(\*(?<iText>[^*\n]+)\*|(?<![\p{L}\p{N}_])_(?<iText2>[^_\n]+)_(?![\p{L}\p{N}_]))|(~~(?<sText>[^~\n]+)~~)""".toRegex()
    
    // Each alternative captures one kind through its named group: "***x***" is bold-italic and
    // "~~x~~" strikethrough. The '_' forms need no letter, digit or '_' on either side, so
    // snake_case_name stays literal. No token crosses a line break.
    val matches = tokenRegex.findAll(text)
    for (m in matches) {
        // Skip tokens that start inside text already consumed
        if (m.range.first < cursor) continue
        
        // Append any plain text before the match
        if (m.range.first > cursor) {
            append(text.substring(cursor, m.range.first))
        }
        
        val code = m.groups["codeText"]?.value
        val linkText = m.groups["linkText"]?.value
        val linkUrl = m.groups["linkUrl"]?.value
        val biText = m.groups["biText"]?.value
        val bText = m.groups["bText"]?.value ?: m.groups["bText2"]?.value
        val iText = m.groups["iText"]?.value ?: m.groups["iText2"]?.value
        val sText = m.groups["sText"]?.value
        
        if (code != null) {
            pushStyle(SpanStyle(
                color = codeColor,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                background = codeBg
            ))
            // The code text is padded with a space on each side, so the shaded background extends
            // past the glyphs. Its size is a fixed 12 sp whatever the caller's fontSize.
            append(" $code ")
            pop()
        } else if (linkText != null && linkUrl != null) {
            // The link annotation and its style both span exactly linkText, and the two pops close
            // them in reverse order. The URL may not contain spaces or ')'.
            pushLink(LinkAnnotation.Url(linkUrl))
            pushStyle(SpanStyle(color = primaryColor, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline))
            append(linkText)
            pop()
            pop()
        } else if (biText != null) {
            pushStyle(SpanStyle(
                color = textColor,
                fontWeight = FontWeight.Bold,
                fontStyle = if (hasCjk(biText)) FontStyle.Normal else FontStyle.Italic
            ))
            append(biText)
            pop()
        } else if (bText != null) {
            pushStyle(SpanStyle(color = textColor, fontWeight = FontWeight.Bold))
            append(bText)
            pop()
        } else if (iText != null) {
            pushStyle(
                if (hasCjk(iText)) {
                    SpanStyle(color = primaryColor)
                } else {
                    SpanStyle(fontStyle = FontStyle.Italic)
                }
            )
            append(iText)
            pop()
        } else if (sText != null) {
            pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
            append(sText)
            pop()
        } else {
            // Fallback safety
            append(m.value)
        }
        
        // Advance past the whole match, markers included.
        cursor = m.range.last + 1
    }
    
    // Append any remaining plain text
    if (cursor < len) {
        // Trailing text after the last token; with no matches, the whole input is appended
        // unchanged.
        append(text.substring(cursor))
    }
}

/**
 * Renders one inline-markdown string as a single Text, with inline code colours following
 * MelvaNiaTheme.isDark.
 */
@Composable
fun MarkdownInlineText(
    text: String,
    fontSize: TextUnit = 13.5.sp,
    lineHeight: TextUnit = 21.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    fontStyle: FontStyle = FontStyle.Normal,
    color: Color = MelvaNiaTheme.textPrimary,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val primaryColor = MelvaNiaTheme.primary
    
    // Inline code colors
    val codeBg = if (MelvaNiaTheme.isDark) Color(0xFF1E293B) else Color(0xFFE2E8F0)
    val codeColor = if (MelvaNiaTheme.isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
    
    // Keyed on the text and every colour passed in, so a theme or colour change rebuilds the
    // string. Sizes need not be keys, since the builder never reads them.
    val annotatedString = remember(text, primaryColor, color, codeBg, codeColor) {
        buildMarkdownAnnotatedString(
            text = text,
            primaryColor = primaryColor,
            textColor = color,
            codeBg = codeBg,
            codeColor = codeColor
        )
    }
    
    Text(
        text = annotatedString,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        lineHeight = lineHeight
    )
}

/** Per-column width for a table: proportional to the longest cell content,
 * clamped to a sane range, with a little padding. Uniform across all rows so
 * the columns stay aligned. */
fun tableColumnWidths(table: MdBlock.Table, scale: Float = 1f): List<Dp> {
    // Column count is the header count or the longest row, whichever is larger, so extra row cells
    // still get a column.
    val colCount = maxOf(table.headers.size, table.rows.maxOfOrNull { it.size } ?: 0)
    val perChar = 12f // dp per display unit at scale 1
    return (0 until colCount).map { c ->
        val rows = listOf(table.headers) + table.rows
        val content = rows.maxOf { row ->
            val cell = row.getOrNull(c) ?: ""
            displayWidth(cell)
        }
        // The clamp applies before the 16 dp padding, so widths run from 80 to 236 dp. At scale 1,
        // "hello" is 5 × 0.55 = 2.75 units, or 33 dp, raised to 64 and giving 80. Ten CJK
        // characters are 10 units, or 120 dp, giving 136.
        val px = (content * perChar * scale).coerceIn(64f, 220f) + 16f // + padding
        px.dp
    }
}

/** Approximate rendered width in "character units": CJK/wide glyphs = 1.0, others 0.55. */
fun displayWidth(text: String): Float {
    // Sums per UTF-16 char: "ab中" is 0.55 + 0.55 + 1.0 = 2.1. Each half of a surrogate pair is at
    // or above 0x2E80, so an emoji counts 2.0.
    var w = 0.0
    for (ch in text) {
        w += if (ch.code >= 0x2E80) 1.0 else 0.55
    }
    return w.toFloat()
}

/**
 * Uses the same threshold as displayWidth, so any char counted as wide there makes this true.
 */
fun hasCjk(text: String): Boolean = text.any { it.code >= 0x2E80 }

// Renders one markdown block (headings, paragraphs, code, quotes, list items, tables
// and dividers) and recurses for nested blocks.
@Composable
fun MdBlockContent(
    block: MdBlock,
    scale: Float = 1f,
    roomy: Boolean = false
) {
    // Only the code block's copy action uses the clipboard.
    val clipboard = LocalClipboardManager.current

    // scale multiplies every font size and line height below and drops to 0.96 of itself at each
    // quote level. roomy only affects paragraphs, raising their line height from 20 to 22.5 sp and
    // their padding from 2 to 5 dp, and it is passed unchanged into quotes.
    when (block) {
        is MdBlock.Heading -> {
            // Level 1 gets a 4 × 20 dp primary bar with a divider underneath, and level 2 a
            // thinner violet bar. Level 3 and above are padded text only. At scale 0.96, a level-1
            // heading is 19 × 0.96 = 18.24 sp.
            when (block.level) {
                1 -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(4.dp, 20.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(MelvaNiaTheme.primary)
                        )
                        Spacer(Modifier.width(8.dp))
                        // Heading text goes through the inline parser, so markup inside headings
                        // is styled.
                        MarkdownInlineText(
                            block.text,
                            fontSize   = (19f * scale).sp,
                            lineHeight = (25f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color      = MelvaNiaTheme.textPrimary
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(top = 6.dp), thickness = 0.8.dp, color = MelvaNiaTheme.borderGlass)
                }
                2 -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(3.5.dp, 16.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(MelvaNiaTheme.violet)
                        )
                        Spacer(Modifier.width(7.dp))
                        MarkdownInlineText(
                            block.text,
                            fontSize   = (16.5f * scale).sp,
                            lineHeight = (22f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color      = MelvaNiaTheme.textPrimary
                        )
                    }
                }
                3 -> MarkdownInlineText(
                    block.text,
                    fontSize   = (15f * scale).sp,
                    lineHeight = (20f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    color      = MelvaNiaTheme.textPrimary,
                    modifier   = Modifier.padding(top = 8.dp, bottom = 2.dp)
                )
                else -> MarkdownInlineText(
                    block.text,
                    fontSize   = (13.5f * scale).sp,
                    lineHeight = (19f * scale).sp,
                    fontWeight = FontWeight.SemiBold,
                    color      = MelvaNiaTheme.textPrimary,
                    modifier   = Modifier.padding(top = 6.dp, bottom = 2.dp)
                )
            }
        }

        is MdBlock.Paragraph -> MarkdownInlineText(
            block.text,
            fontSize   = (13f * scale).sp,
            lineHeight = ((if (roomy) 22.5f else 20f) * scale).sp,
            color      = MelvaNiaTheme.textPrimary,
            modifier   = Modifier
                .fillMaxWidth()
                .padding(vertical = if (roomy) 5.dp else 2.dp)
        )

        is MdBlock.CodeBlock -> {
            val codeBg = if (MelvaNiaTheme.isDark) Color(0xFF0F172A) else Color(0xFFF1F5F9)
            val code   = block.code
            // Remembered per clipboard and block, so the action copies this block's code and then
            // shows a confirmation through Snack.show.
            val onCopy = remember(clipboard, block) {
                {
                    clipboard.setText(AnnotatedString(code))
                    Snack.show("代码已复制到剪贴板")
                }
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                shape  = RoundedCornerShape(8.dp),
                color  = codeBg,
                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
            ) {
                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (MelvaNiaTheme.isDark) Color(0xFF1E293B)
                                else Color(0xFFE2E8F0)
                            )
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        // A blank language is labelled "code", and the label is always lowercased.
                        val lang = if (block.language.isBlank()) "code" else block.language
                        Text(
                            text       = lang.lowercase(),
                            color      = MelvaNiaTheme.textMuted,
                            fontSize   = (11f * scale).sp,
                            fontWeight = FontWeight.Medium
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .clickable(onClick = onCopy)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                imageVector        = Icons.Filled.ContentCopy,
                                contentDescription = "复制",
                                modifier           = Modifier.size(12.dp),
                                tint               = MelvaNiaTheme.primary
                            )
                            Text(
                                text       = "复制",
                                color      = MelvaNiaTheme.primary,
                                fontSize   = (11f * scale).sp
                            )
                        }
                    }

                    // Inside the horizontal scroll the text is measured without a width limit, so
                    // long lines scroll sideways instead of wrapping.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(10.dp)
                    ) {
                        Text(
                            text       = code,
                            color      = if (MelvaNiaTheme.isDark) Color(0xFFE2E8F0) else Color(0xFF1E293B),
                            fontSize   = (12f * scale).sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = (17f * scale).sp
                        )
                    }
                }
            }
        }

        is MdBlock.BlockQuote -> {
            // The quote's lines are joined and parsed again, so a quote can hold headings, lists,
            // code or nested quotes. The result is remembered per block.
            val inner = remember(block) {
                parseMarkdownBlocks(block.lines.joinToString("\n"))
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 0.dp),
                color = if (MelvaNiaTheme.isDark) MelvaNiaTheme.primary.copy(alpha = 0.08f)
                        else MelvaNiaTheme.primary.copy(alpha = 0.05f)
            ) {
                // IntrinsicSize.Min gives the Row a definite height from its content, which lets
                // the 3 dp bar's fillMaxHeight match the quote text.
                Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                    Box(
                        Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(MelvaNiaTheme.primary)
                    )
                    Column(
                        modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp, end = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Each level renders at 0.96 of its parent's scale. Two levels deep, 13 sp
                        // paragraph text becomes 13 × 0.9216 ≈ 11.98 sp.
                        inner.forEach { MdBlockContent(it, 0.96f * scale, roomy) }
                    }
                }
            }
        }

        is MdBlock.ListItem -> {
            // The indent grows 14 dp per step, so 2 steps give 28 dp.
            val indent = (block.depth * 14).dp
            Row(
                modifier             = Modifier
                    .fillMaxWidth()
                    .padding(start = indent, top = 2.dp, bottom = 2.dp),
                verticalAlignment    = Alignment.Top
            ) {
                when {
                    // Task items are tested first, so an ordered task shows only a checkbox,
                    // filled and tinted primary when checked.
                    block.isTask -> {
                        val icon = if (block.isChecked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank
                        val tint = if (block.isChecked) MelvaNiaTheme.primary  else MelvaNiaTheme.textMuted
                        Icon(icon, null, modifier = Modifier.size(16.dp).padding(top = 2.dp), tint = tint)
                        Spacer(Modifier.width(6.dp))
                    }
                    // Numbers sit in a fixed 22 dp slot so the item texts line up.
                    block.isOrdered -> Text(
                        text       = "${block.number}.",
                        modifier   = Modifier.width(22.dp),
                        color      = MelvaNiaTheme.primary,
                        fontSize   = (13f * scale).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    else -> Box(
                        Modifier
                            .padding(start = 4.dp, top = 8.dp, end = 8.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(MelvaNiaTheme.primary)
                    )
                }

                // weight with fill = false lets the text wrap within the width left beside the
                // marker without forcing it to fill that width.
                MarkdownInlineText(
                    block.text,
                    fontSize   = (13f * scale).sp,
                    lineHeight = (20f * scale).sp,
                    color      = MelvaNiaTheme.textPrimary,
                    modifier   = Modifier.weight(1f, fill = false)
                )
            }
        }

        is MdBlock.Table -> {
            // Widths are computed once per block and scale and shared by the header and body,
            // which keeps the columns aligned.
            val widths = remember(block, scale) {
                tableColumnWidths(block, scale)
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                shape  = RoundedCornerShape(8.dp),
                color  = MelvaNiaTheme.surfaceCard,
                border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)
            ) {
                Box(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    Column(Modifier.padding(6.dp)) {
                        Row(
                            modifier = Modifier
                                .background(MelvaNiaTheme.surfaceCardHover, RoundedCornerShape(4.dp))
                                .padding(vertical = 6.dp)
                        ) {
                            // Iterates widths rather than headers, so every column gets a cell and
                            // missing headers show as empty.
                            widths.forEachIndexed { c, w ->
                                val header = block.headers.getOrElse(c) { "" }
                                MarkdownInlineText(
                                    header,
                                    fontSize   = (12f * scale).sp,
                                    lineHeight = (17f * scale).sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier   = Modifier.width(w).padding(horizontal = 8.dp)
                                )
                            }
                        }
                        HorizontalDivider(color = MelvaNiaTheme.borderGlass, thickness = 0.5.dp)

                        // Odd-indexed rows, the second, fourth and so on, get a half-transparent
                        // shade.
                        block.rows.forEachIndexed { i, row ->
                            Row(
                                modifier = Modifier
                                    .background(
                                        if (i % 2 == 1) MelvaNiaTheme.surfaceDark.copy(alpha = 0.5f)
                                        else Color.Transparent
                                    )
                                    .padding(vertical = 5.dp)
                            ) {
                                widths.forEachIndexed { c, w ->
                                    MarkdownInlineText(
                                        row.getOrElse(c) { "" },
                                        fontSize   = (12f * scale).sp,
                                        lineHeight = (17f * scale).sp,
                                        color      = MelvaNiaTheme.textSecondary,
                                        modifier   = Modifier.width(w).padding(horizontal = 8.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        is MdBlock.Divider -> HorizontalDivider(
            modifier  = Modifier.padding(vertical = 8.dp),
            thickness = 0.8.dp,
            color     = MelvaNiaTheme.borderGlass
        )
    }
}
