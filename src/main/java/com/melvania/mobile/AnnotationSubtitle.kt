/*
 * Renders one annotation's subtitle as a single small line in the secondary color: its file name
 * and the label from lineRangeLabel for its start and end lines, joined with a middle dot.
 */
package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AnnotationSubtitle(private val annotation: AnnotationInfo) {
    @Composable
    operator fun invoke() {
        // File name and line range, skipping blank parts
        val subtitle = listOf(
            annotation.fileName,
            lineRangeLabel(annotation.startLine, annotation.endLine)
        ).filter { !it.isBlank() }
            .joinToString(" · ")
        // The text is held to one line and at most 220dp wide, so a long file name ends in an
        // ellipsis instead of widening the row.
        Text(
            text = subtitle,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .widthIn(max = 220.dp),
            color = MelvaNiaTheme.textSecondary,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
