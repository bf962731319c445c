/*
 * Draws one reader line as a lazy-list item: a left marker bar, a right-aligned line number, a
 * thin divider and the line text, followed by any annotation cards that end on that line. The
 * selection, anchor, annotation and toast states belong to the caller and are read while
 * composing. Taps and long presses write back into those same states, so the change shows on the
 * next recomposition. A first tap fixes the anchor and a one-line selection, and a tap on another
 * line moves only the end. Tapping the anchor line again hands all four selection states to
 * clearSelection.
 */
package com.melvania.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 阅读器逐行渲染：行号 + 正文 + 选区/批注高亮，点按/长按处理。 */
@OptIn(ExperimentalFoundationApi::class)
internal class ReaderLineItem(
    private val annCardsAtLine: Map<Int, List<AnnotationInfo>>,
    private val lines: MutableState<List<LineInfo>>,
    private val anns: MutableState<List<AnnotationInfo>>,
    private val selStart: MutableIntState,
    private val selEnd: MutableIntState,
    private val openAnnotation: (String) -> Unit,
    private val toast: MutableState<String?>,
    private val anchor: MutableState<Int?>,
    private val anchorEnd: MutableIntState,
    private val proseFile: Boolean,
    private val readerFontSize: MutableFloatState,
) {

    /**
     * As an operator extension on LazyItemScope it is called as this(itemIdx) from inside a lazy
     * list's item block. itemIdx must be a valid index into lines.value, or the lookup below
     * throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(itemIdx: Int) {
        val idx = itemIdx
        val line = lines.value[idx]
            val ann = annotationAt(anns, idx)
            // 整个选区（锚点↔末端）以同色浅高亮，便于确认选区
            val inSel = selStart.intValue >= 0 && selEnd.intValue >= 0 &&
                idx >= minOf(selStart.intValue, selEnd.intValue) &&
                idx <= maxOf(selStart.intValue, selEnd.intValue)
            // 这一行结束时需内联渲染的卡片——只取本行，绝不全文重复插入
            val endingCards = annCardsAtLine[idx].orEmpty()

            Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        when {
                            // Selection is checked first, so an annotated line inside the
                            // selection shows the selection tint rather than its status colour.
                            inSel -> MelvaNiaTheme.primary.copy(alpha = 0.28f)
                            ann != null -> annLineBg(ann.status)
                            else -> Color.Transparent
                        },
                    )
                    .combinedClickable(onClick = { onItemClick(idx) }, onLongClick = { onItemLongClick(idx) })
                    .padding(vertical = 1.5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 左缘标线：选区内的行用主色浅色、已批注按状态上色、其余透明
                Box(
                    Modifier
                        .width(3.dp)
                        .height(22.dp)
                        .background(
                            when {
                                // The marker bar follows the same priority as the background:
                                // selection, then annotation status, then transparent.
                                inSel -> MelvaNiaTheme.primaryLight
                                ann != null -> annLineBar(ann.status)
                                else -> Color.Transparent
                            },
                        ),
                )
                // The number comes from line.n rather than idx, so the displayed numbering can
                // differ from the list position.
                Text(
                    "${line.n}",
                    Modifier.width(38.dp).padding(end = 8.dp),
                    color = if (inSel) MelvaNiaTheme.primaryLight else MelvaNiaTheme.textMuted,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End,
                )
                Box(Modifier.width(1.dp).height(22.dp).background(MelvaNiaTheme.borderGlass))
                Spacer(Modifier.width(8.dp))
                // An empty line is given a single space so it still lays out as a line of text.
                // Line height is the font size plus 9, so 16 sp text gets 25 sp lines. Prose files
                // use the default font, and everything else uses monospace.
                Text(
                    text = line.text.ifEmpty { " " },
                    Modifier.padding(end = 12.dp),
                    color = MelvaNiaTheme.textPrimary,
                    fontSize = readerFontSize.floatValue.sp,
                    fontFamily = if (proseFile) FontFamily.Default else FontFamily.Monospace,
                    lineHeight = (readerFontSize.floatValue + 9f).sp,
                )
            }
            // 绑定在本行结束的批注卡片（紧跟其所属行就地展开）
            endingCards.forEach { ia ->
                InlineAnnotationCard(ia) { openAnnotation(ia.id) }
            }
            }
    }

    // 长按：无批注时提示，有批注则打开讨论
    private fun onItemLongClick(idx: Int) {
        // This uses the same lookup as rendering, so a long press acts exactly on the lines drawn
        // as annotated.
        val a = annotationAt(anns, idx)
        if (a != null) openAnnotation(a.id) else toast.value = "这一行没有批注；长按已批注的行可查看讨论"
    }

    // 单击：选区起手/终点（再点同一行取消选区）
    private fun onItemClick(idx: Int) {
        // Every tap dismisses any pending toast first.
        toast.value = null
        if (anchor.value == null) {
            anchor.value = idx
            selStart.intValue = idx; selEnd.intValue = idx
        } else if (anchor.value != idx) {
            // Only the end moves; the anchor and selStart stay put, so the selection always spans
            // from the first tapped line to the latest one.
            selEnd.intValue = idx
        } else {
            // A second tap on the anchor line resets the anchor and the selection together.
            clearSelection(anchor, anchorEnd, selStart, selEnd)
        }
    }
}
