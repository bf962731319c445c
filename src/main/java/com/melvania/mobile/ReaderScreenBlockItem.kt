/*
 * Renders one markdown block as a row in a reader list and colours it for an active line selection
 * or an overlapping annotation. Taps build a multi-block selection through shared anchor and
 * selection state. The first tap anchors on one block, a repeat tap on that lone block clears it,
 * and any other tap extends the range from the anchor. A long press opens the first non-orphaned
 * annotation that overlaps the block, or posts a toast. Annotation cards filed under the block's
 * index are listed below it.
 */
package com.melvania.mobile

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * One LazyColumn item = a single markdown block.
 */
@OptIn(ExperimentalFoundationApi::class)
class ReaderScreenBlockItem(
    private val mdBlocks: List<IndexedMdBlock>,
    private val anns: MutableState<List<AnnotationInfo>>,
    private val selStart: MutableIntState,
    private val selEnd: MutableIntState,
    private val openAnnotation: (String) -> Unit,
    private val cardsByBlock: Map<Int, List<AnnotationInfo>>,
    private val toast: MutableState<String?>,
    private val anchor: MutableState<Int?>,
    private val anchorEnd: MutableIntState,
    private val readerFontSize: MutableFloatState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, bi: Int) {
        val ib = mdBlocks[bi]
        val s0 = ib.startLine - 1
        val e0 = ib.endLine - 1
        val ann = anns.value
            .firstOrNull { it.anchorStatus != "orphaned" && it.startLine <= ib.endLine && it.endLine >= ib.startLine }
        // A negative end means nothing is selected. The min and max make the test work whichever
        // end is larger. For example, a selection of 10..4 still covers a block at 6..8.
        val inSel = selStart.intValue >= 0 && selEnd.intValue >= 0 &&
            e0 >= minOf(selStart.intValue, selEnd.intValue) &&
            s0 <= maxOf(selStart.intValue, selEnd.intValue)
        // An active selection takes priority over annotation colouring, both for this bar and for
        // the background below.
        val barColor = when {
            inSel -> MelvaNiaTheme.primaryLight
            ann != null -> annLineBar(ann.status)
            else -> Color.Transparent
        }
        Column {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        when {
                            inSel -> MelvaNiaTheme.primary.copy(alpha = 0.18f)
                            ann != null -> annLineBg(ann.status)
                            else -> Color.Transparent
                        }
                    )
                    .drawBehind {
                        // Draws a 3dp strip along the left edge only when there is a selection or
                        // annotation colour.
                        if (barColor != Color.Transparent) {
                            drawRect(color = barColor, size = Size(3.dp.toPx(), size.height))
                        }
                    }
                    .combinedClickable(
                        onLongClick = {
                            if (ann != null) {
                                openAnnotation(ann.id)
                            } else {
                                toast.value = "这一段没有批注；长按已批注的段落可查看讨论"
                            }
                        },
                        onClick = {
                            toast.value = null
                            val a0 = anchor.value
                            if (a0 == null) {
                                // Start with a single-block selection; tapping another
                                // block afterwards extends it.
                                anchor.value = s0; anchorEnd.intValue = e0
                                selStart.intValue = s0; selEnd.intValue = e0
                            } else if (a0 == s0 && selStart.intValue == s0 && selEnd.intValue == e0) {
                                // Tapping the anchor block again while it is the only selected
                                // block drops the selection entirely.
                                clearSelection(anchor, anchorEnd, selStart, selEnd)
                            } else {
                                // Extend from the anchor to this block (covers both
                                // upward and downward taps).
                                selStart.intValue = minOf(a0, s0); selEnd.intValue = maxOf(anchorEnd.intValue, e0)
                            }
                        }
                    )
                    .padding(
                        horizontal = 14.dp,
                        vertical = 1.dp,
                    ),
            ) { 
                // Scales the text relative to a 13 base. For example, a reader size of 16 gives a
                // factor of about 1.23.
                MdBlockContent(ib.block, (readerFontSize.floatValue / 13f), true) 
            }
            // The cards are keyed by list index bi, not by line. An index with no entry shows no
            // cards.
            for (annotation in cardsByBlock[bi].orEmpty()) {
                // Clicking a card opens the same annotation view that a long press reaches.
                InlineAnnotationCard(annotation, { openAnnotation(annotation.id) })
            }
        }
    }
}
