/*
 * Shows the current nickname as a compact row: a small gradient circle holding the nickname's
 * initial, then the full nickname on one ellipsized line. Both texts read the shared MutableState
 * during composition, so a change to the nickname recomposes the row.
 */
package com.melvania.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeScreenNicknameContent(private val nicknameState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Round avatar showing the nickname's first letter, "U" when there is none
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(MelvaNiaTheme.gradientPrimary),
                contentAlignment = Alignment.Center
            ) {
                // take(1) of an empty nickname is empty, so it falls through to "U"; otherwise
                // only the first character is uppercased, so "mia" shows "M".
                Text(
                    text = nicknameState.value.take(1).uppercase().ifEmpty { "U" },
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // An empty nickname shows a fixed placeholder label instead. ifEmpty only catches the
            // empty string, so a nickname of spaces is shown as it is, and its initial is a space.
            Text(
                text = nicknameState.value.ifEmpty { "写作者" },
                color = MelvaNiaTheme.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
