package com.melvania.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Converts inline markdown into styled text. Tokens never span a newline and their content cannot
 * contain their own marker, so nesting is not parsed and an unmatched marker stays literal. For
 * example, "a **b** c" becomes "a ", bold "b", then " c". An empty text gives an empty result.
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
    
    // At each position the alternatives are tried left to right. Code wins, so markup inside
    // backticks stays literal, and three stars are tried before two or one. The lookarounds keep
    // underscores inside words such as snake_case from becoming bold or italic.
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
            // Adds one space on each side inside the code style, so the output is two characters
            // longer than the content.
            append(" $code ")
            pop()
        } else if (linkText != null && linkUrl != null) {
            pushLink(LinkAnnotation.Url(linkUrl))
            pushStyle(SpanStyle(color = primaryColor, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline))
            append(linkText)
            pop()
            // Pops the style first, then the link, in reverse order of the pushes.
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
            // When the content contains CJK characters, italic is shown as the primary color
            // instead.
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
        
        // The range end is inclusive, so the cursor moves to the first character after the token.
        cursor = m.range.last + 1
    }
    
    // Append any remaining plain text
    if (cursor < len) {
        append(text.substring(cursor))
    }
}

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
    val codeBg = if (MelvaNiaTheme.isDark()) Color(0xFF1E293B) else Color(0xFFE2E8F0)
    val codeColor = if (MelvaNiaTheme.isDark()) Color(0xFF38BDF8) else Color(0xFF0284C7)
    
    // Rebuilt only when the text or one of the colors changes.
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
