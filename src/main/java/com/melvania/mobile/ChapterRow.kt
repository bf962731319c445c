/*
 * Draws one chapter as a clickable card. A numbered badge sits on the left, the title and a
 * details line in the middle, and a status pill with an optional annotation count on the right.
 * The settled flag alone picks the badge and pill colors and the pill's 已结算 or 待结算 text.
 * Everything else comes from the ChapterFile.
 */
package com.melvania.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One chapter card. Green marks a settled chapter, amber an unsettled one, and the open-annotation
 * count shows only when above zero.
 */
@Composable
fun ChapterRow(cf: ChapterFile, settled: Boolean, onClick: () -> Unit) {
    // The clickable modifier is on the whole surface, so a tap anywhere on the card calls onClick.
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp), color = MelvaNiaTheme.surfaceDark,
        border = BorderStroke(1.dp, MelvaNiaTheme.borderGlass)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(if (settled) MelvaNiaTheme.emerald.copy(alpha = 0.14f)
                    else MelvaNiaTheme.amber.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center) {
                // Chapter numbers of 1000 and above drop to 12sp so that four digits fit the 40dp
                // badge.
                Text("${cf.ch}", color = if (settled) MelvaNiaTheme.emeraldInk else MelvaNiaTheme.amber,
                    fontSize = if (cf.ch >= 1000) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
            }
            // Weight 1 gives the text column all the width left after the badge and the pill,
            // which keeps the pill at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An empty title falls back to the file name.
                Text(cf.title.ifEmpty { cf.name }, color = MelvaNiaTheme.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // For example, approxChars 3200 with an update time gives the character estimate
                // and the time, joined by " · ". With approxChars 0 and sizeBytes 0, only the time
                // appears.
                val sub = buildList {
                    // The character estimate is preferred, with byte size as the fallback. If both
                    // are zero and there is no update time, the line is empty.
                    if (cf.approxChars > 0) add("约 ${fmtChars(cf.approxChars)} 字") else if (cf.sizeBytes > 0) add(fmtBytes(cf.sizeBytes))
                    if (cf.updatedAt.isNotBlank()) add("更新 ${fmtTime(cf.updatedAt)}")
                }.joinToString(" · ")
                Text(sub, color = MelvaNiaTheme.textMuted, fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One boolean picks both the label and its ink color, so the two always match.
                val (lbl, col) = if (settled) "已结算" to MelvaNiaTheme.emeraldInk else "待结算" to MelvaNiaTheme.amber
                // The pill background uses the base emerald or amber at 12% alpha, lighter than
                // the badge's 14% and 16%.
                Text(lbl, color = col, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background((if (settled) MelvaNiaTheme.emerald else MelvaNiaTheme.amber).copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.dp))
                if (cf.openAnnotations > 0) {
                    Text("${cf.openAnnotations} 条批注", color = MelvaNiaTheme.violet, fontSize = 10.5.sp)
                }
            }
        }
    }
}
