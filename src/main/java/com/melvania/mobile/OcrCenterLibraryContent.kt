/*
 * Draws a single row for the recognised-text library: a tinted icon tile, a title with a one-line
 * status below it, and a trailing arrow. The count comes from the caller through libTotal, which
 * this code only reads. Because intValue is read during composition, a change to the count redraws
 * the row.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OcrCenterLibraryContent(libTotal: MutableIntState) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(14.dp)
    ) {
        // A 40dp rounded tile filled with the primary colour at 12% alpha (the first argument of
        // Color.copy is alpha), with the 20dp icon centred inside it.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(MelvaNiaTheme.primary.copy(0.12f)),
            Alignment.Center
        ) {
            Icon(Icons.Filled.Description, null, Modifier.size(20.dp), tint = MelvaNiaTheme.primary)
        }
        // weight(1f) gives the text column all the width left over, so the arrow stays at the
        // right edge; long status text is cut with an ellipsis rather than pushing the arrow out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("识别文本库", fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = MelvaNiaTheme.textPrimary)
            // A negative total means the library count is still being read.
            Text(
                when {
                    // For example, 5 shows the archived count, 0 shows the empty message, and -1
                    // falls through to the loading text.
                    libTotal.intValue > 0 -> "已归档 ${libTotal.intValue} 条 · 点开看全文、编辑、插入写作"
                    libTotal.intValue == 0 -> "还没有归档文本 · 识别后会自动存到这里"
                    else -> "正在读取…"
                },
                fontSize = 11.sp,
                color = MelvaNiaTheme.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The arrow has no content description, and the row sets no click handler of its own.
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(15.dp), tint = MelvaNiaTheme.textMuted)
    }
}
