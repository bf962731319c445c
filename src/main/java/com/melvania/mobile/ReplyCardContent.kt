/*
 * Renders one reply from ReplyInfo inside the caller's ColumnScope, with the isAgent flag choosing
 * the avatar colour and icon, the label text and colour, and how the body is drawn. The stored
 * body is first passed through WritingJobs.strip. The stripped text, not the raw one, decides
 * between markdown and ExpandableText. Both body renderers share the same start inset so the body
 * lines up with the header text.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One human/agent reply card: a header with avatar, author label and time, then the body.
 * Non-blank agent replies render as markdown; everything else uses the shared [ExpandableText].
 */
@Composable
internal fun ColumnScope.ConversationTurnCard(
    info: ReplyInfo,
    isAgent: Boolean
) {
    Column(
        modifier = Modifier.padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(if (isAgent) MelvaNiaTheme.violet else MelvaNiaTheme.surfaceCard),
                contentAlignment = Alignment.Center
            ) {
                // The null content description leaves the icon unannounced by accessibility
                // services, since the label Text beside it already names the author.
                Icon(
                    if (isAgent) Icons.Filled.SmartToy else Icons.Filled.Person,
                    null,
                    Modifier.size(13.dp),
                    Color.White
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                if (isAgent) "云端助手" else "作者 / 审阅者",
                color = if (isAgent) MelvaNiaTheme.primaryLight else MelvaNiaTheme.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // A weighted spacer takes all remaining row width, which pushes the timestamp to the
            // right edge however long the label is.
            Spacer(Modifier.weight(1f))
            Text(
                fmtTime(info.createdAt),
                color = MelvaNiaTheme.textMuted,
                fontSize = 10.5.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // Stripping happens before the blank check, so an agent reply that is empty after
        // stripping goes to ExpandableText rather than MarkdownView.
        val body = WritingJobs.strip(info.body)
        if (isAgent && body.isNotBlank()) {
            // The 32.dp start inset is the 24.dp avatar plus the 8.dp spacer, so the body starts
            // under the author label.
            MarkdownView(
                body,
                Modifier.padding(start = 32.dp),
            )
        } else {
            ExpandableText(
                text = body, collapsedLines = 10, fontSize = 13.sp, color = MelvaNiaTheme.textPrimary,
                modifier = Modifier.padding(start = 32.dp),
                lineHeight = 19.sp,
            )
        }
    }
}
