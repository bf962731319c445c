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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders one markdown block (headings, paragraphs, code, quotes, list items, tables
// and dividers) and recurses for nested blocks.
@Composable
fun MdBlockContent(
    block: MdBlock,
    scale: Float = 1f,
    roomy: Boolean = false
) {
    // The clipboard is read here because composition locals can only be read in composable scope,
    // not inside the click lambda.
    val clipboard = LocalClipboardManager.current

    when (block) {
        is MdBlock.Heading -> {
            // Only levels 1 and 2 get an accent bar. Level 3 has its own style, and any other
            // level, including 4 and above or values below 1, falls to the smallest heading style.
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
                        MarkdownInlineText(
                            block.text,
                            fontSize   = (19f * scale).sp,
                            lineHeight = (25f * scale).sp,
                            fontWeight = FontWeight.Bold,
                            color      = MelvaNiaTheme.textPrimary
                        )
                    }
                    // Only level 1 headings get an underline divider.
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
            val codeBg = if (MelvaNiaTheme.isDark()) Color(0xFF0F172A) else Color(0xFFF1F5F9)
            val code   = block.code
            // Keyed on clipboard and block, so the copy lambda keeps the same identity across
            // recompositions and only changes when the block or clipboard changes.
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
                                if (MelvaNiaTheme.isDark()) Color(0xFF1E293B)
                                else Color(0xFFE2E8F0)
                            )
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        // A blank language tag shows as "code", and any tag is lowercased for
                        // display.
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

                    // Horizontal scroll keeps long code lines unwrapped. The padding comes after
                    // the scroll, so it sits inside the scrolled content.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(10.dp)
                    ) {
                        Text(
                            text       = code,
                            color      = if (MelvaNiaTheme.isDark()) Color(0xFFE2E8F0) else Color(0xFF1E293B),
                            fontSize   = (12f * scale).sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = (17f * scale).sp
                        )
                    }
                }
            }
        }

        is MdBlock.BlockQuote -> {
            // Parsed once per block. The quote's lines are joined with newlines and parsed again
            // as a document, so quotes can hold headings, lists, code and further quotes.
            val inner = remember(block) {
                parseMarkdownBlocks(block.lines.joinToString("\n"))
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 0.dp),
                color = if (MelvaNiaTheme.isDark()) MelvaNiaTheme.primary.copy(alpha = 0.08f)
                        else MelvaNiaTheme.primary.copy(alpha = 0.05f)
            ) {
                // Min intrinsic height gives the row a bounded height, so the fillMaxHeight bar
                // matches the quote's content height instead of taking the maximum constraint.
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
                        // Each quote level shrinks scale by 0.96. At two levels the factor is
                        // 0.9216, so a paragraph's 13sp becomes about 11.98sp.
                        inner.forEach { MdBlockContent(it, 0.96f * scale, roomy) }
                    }
                }
            }
        }

        is MdBlock.ListItem -> {
            // Indent is 14dp per depth level. For example, depth 2 gives 28dp.
            val indent = (block.depth * 14).dp
            Row(
                modifier             = Modifier
                    .fillMaxWidth()
                    .padding(start = indent, top = 2.dp, bottom = 2.dp),
                verticalAlignment    = Alignment.Top
            ) {
                when {
                    // The task check comes first, so a task item always shows a checkbox even when
                    // it is also ordered.
                    block.isTask -> {
                        val icon = if (block.isChecked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank
                        val tint = if (block.isChecked) MelvaNiaTheme.primary  else MelvaNiaTheme.textMuted
                        // The 2dp top padding is inside the 16dp size, which nudges the box down
                        // toward the first text line.
                        Icon(icon, null, modifier = Modifier.size(16.dp).padding(top = 2.dp), tint = tint)
                        Spacer(Modifier.width(6.dp))
                    }
                    // The fixed 22dp width keeps the text of consecutive ordered items aligned,
                    // whatever the number's length.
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

                // A weight with fill = false lets long text wrap in the remaining width without
                // stretching short text across the row.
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
            // Widths are recomputed only when the block or scale changes, because scaled text
            // needs different column widths.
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
                // Columns have fixed widths, so a wide table scrolls sideways instead of being
                // squeezed to the screen.
                Box(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    Column(Modifier.padding(6.dp)) {
                        Row(
                            modifier = Modifier
                                .background(MelvaNiaTheme.surfaceCardHover, RoundedCornerShape(4.dp))
                                .padding(vertical = 6.dp)
                        ) {
                            // Header and body loops both iterate over widths, not the cell lists,
                            // so every row has the same column count. Missing cells render as
                            // empty text, and cells past widths.size are not drawn.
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

                        // Odd indices (the second, fourth, and later rows) get the tinted stripe,
                        // while even rows stay transparent.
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
