/*
 * Draws an annotation's start-to-end line range as small, padded secondary text. The text stays on
 * one line and ends in an ellipsis when it does not fit.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Single-line, ellipsized line-range label of an annotation.
class AnnotationLineRangeText(
    private val annotation: AnnotationInfo,
) {
    @Composable
    operator fun invoke() {
        // The label comes from lineRangeLabel with both line numbers. It is recomputed on every
        // recomposition rather than remembered.
        val label = lineRangeLabel(annotation.startLine, annotation.endLine)
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MelvaNiaTheme.textSecondary,
            fontSize = 11.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
