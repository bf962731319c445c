package com.melvania.mobile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChapterTabLabel(
    private val done: Boolean,
    private val ch: Int,
    private val on: Boolean
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // A selected tab shows white text even when done. Otherwise done chapters get emerald ink,
        // and the check prefix appears whenever done.
        Text((if (done) "✓ " else "") + "第 $ch 章", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (on) Color.White else if (done) MelvaNiaTheme.emeraldInk else MelvaNiaTheme.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
